/*
 * Drives a Spark roll-up job for one fixed table: it defines the table's schema, an index on it
 * and a roll-up schema that puts three Long columns first, and builds a SparkSession when the
 * object is first used. runCommand chooses runTask or runRollUp from the first argument. Both
 * obtain a RollUpContext from createContext, which first resolves a temporary directory through
 * the coordination service and rewrites the staging, output, checkpoint and backup paths beneath
 * it. processRange and writeRows feed range tasks and a row writer with the roll-up schema. All
 * literal text comes from a string table filled once at initialisation and read by index.
 */
package com.ibm.event.rollup

import java.io.IOException

import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.hadoop.conf.Configuration
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.TimestampType

import com.ibm.event.catalog.ColumnOrder
import com.ibm.event.catalog.IndexSpecification
import com.ibm.event.catalog.SortSpecification
import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader

object EventRollUp {

  // Encoded string table; each chunk after the first is prefixed by its length
  private val strings: Array[String] = {
    val table = new Array[String](52)
    var count = 0
    // Each call decodes one chunk after another from data, appending each result to table at the
    // shared count, so the order of calls decides which index each string receives.
    def unpack(data: String, firstLength: Int, key: Int): Unit = {
      var length = firstLength
      // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk,
      // which has no length prefix; for later chunks the same increment steps past the prefix
      // character.
      var pos = -1
      var more = true
      while (more) {
        pos += 1
        val chars = data.substring(pos, pos + length).toCharArray
        for (n <- chars.indices) {
          // The mask cycles every seven characters within a chunk; for example the character at n
          // = 8 gives 8 % 7 = 1, so mask 51, and is XORed with key ^ 51.
          val mask = n % 7 match {
            case 0 => 122
            case 1 => 51
            case 2 => 118
            case 3 => 117
            case 4 => 127
            case 5 => 30
            case _ => 79
          }
          chars(n) = (chars(n) ^ (key ^ mask)).toChar
        }
        // Interning makes equal decoded strings share one instance, so the == checks in runCommand
        // and resolveName compare the same objects.
        table(count) = new String(chars).intern()
        count += 1
        pos += length
        // pos now sits on the character after the chunk; its code point is the next chunk's
        // length, and reaching the end of data stops the loop.
        if (pos < data.length) length = data.charAt(pos) else more = false
      }
    }
    unpack("", 9, 42)
    unpack("", 13, 118)
    table
  }

  // Hard-coded table schema
  val tableSchema: TableSchema = TableSchema(strings(42),
                                                 StructType(Array(
                                                                 StructField(strings(10), IntegerType, false),
                                                                 StructField(strings(16), IntegerType, false),
                                                                 StructField(strings(8), TimestampType, false),
                                                                 StructField(strings(25), DoubleType, false)
                                                                 )),
                                                 Seq(strings(7), strings(20)),
                                                 Seq(strings(7), strings(20), strings(23))
                                                 )

  /**
   * The index is built over tableSchema and sorts on a single column in descending order with
   * nulls last.
   */
  val indexSpecification: IndexSpecification = IndexSpecification(strings(34), tableSchema,
                                                                    Seq(strings(7), strings(20)),
                                                                    Seq(new SortSpecification(strings(23), ColumnOrder.DescendingNullsLast)),
                                                                    Seq(strings(46))
                                                                    )

  /**
   * The three new Long columns come before the four table columns: the key column is non-nullable
   * and the other two are nullable. The table name, sharding, primary key and partition columns
   * are reused unchanged.
   */
  val rollupSchema: TableSchema = {
    TableSchema(
      tableSchema.tableName,
      StructType(Array(
          StructField(ColumnNames.keyColumn, LongType, false),
          StructField(ColumnNames.firstNullableColumn, LongType, true),
          StructField(ColumnNames.secondNullableColumn, LongType, true)
          ) ++ tableSchema.schema.fields),
      tableSchema.shardingColumns,
      tableSchema.pkColumns,
      tableSchema.partitionColumns)
  }

  /**
   * runRollUp prints one line per entry here on each pass, so with the single level 0 it prints
   * one line per pass.
   */
  private val levels: Array[Int] = Array[Int](0)

  /**
   * These defaults hold only until createContext runs and replaces all four paths with locations
   * under the coordination temp directory.
   */
  var stagingPath: String = strings(38)
  private var outputPath: String = strings(31)
  private var checkpointPath: String = strings(13)
  private var backupPath: String = strings(22)

  private val parallelism: Int = 2

  private val rootPath = strings(51)

  /**
   * The master URL comes from an environment variable whose name is in the string table; when that
   * variable is unset, DefaultMasterSupplier provides it.
   */
  private val sparkSession = SparkSession.builder()
                                         .appName(strings(50))
                                         .config(strings(49), false)
                                         .master(Option(System.getenv(strings(14))).getOrElse(new DefaultMasterSupplier().apply()))
                                         .getOrCreate()

  /**
   * One RangeTask, with one keyFormatter and one Configuration, is applied to every value from
   * start to start+count-1. For example, start 10 and count 3 visit 10, 11 and 12, while a count
   * of zero or less visits nothing.
   */
  def processRange(levelIndex: Int, start: Long, count: Int, requestedPartition: Path, window: Int): Unit = {
    val keyFormatter = new RowKeyFormatter(rollupSchema.partitionColumns)
    val configuration = new Configuration()
    (start until (start+count)).foreach(new RangeTask(levelIndex, requestedPartition, window, keyFormatter, configuration))
  }

  def writeRows(rows: Seq[Row], path: Path, configuration: Configuration): Unit = {
    // Every row is written against rollupSchema, so rows must carry the three leading Long columns
    // before the table columns.
    val writer = new org.apache.spark.sql.b.a.a.a.b(path, rollupSchema.schema, configuration)
    rows.foreach(new RowWriterAction(writer))
    // The writer's l method is called once, after every row has been passed on.
    writer.l()
  }

  /**
   * In the shown code these setters are called only from createContext.
   */
  private def setStagingPath(stagingPath: String): Unit = { this.stagingPath = stagingPath }
  private def setOutputPath(outputPath: String): Unit = { this.outputPath = outputPath }
  private def setCheckpointPath(checkpointPath: String): Unit = { this.checkpointPath = checkpointPath }
  private def setBackupPath(backupPath: String): Unit = { this.backupPath = backupPath }

  private def deletePath(context: SparkContext, path: String): Unit = {
    val deletePath = new Path(path)
    // The delete is recursive, so a directory is removed with its contents; the Boolean result is
    // ignored.
    deletePath.getFileSystem(context.hadoopConfiguration).delete(deletePath, true)
  }

  /**
   * Clears the four working locations in the order staging, output, checkpoint, backup, using
   * whatever paths are current at the time of the call.
   */
  private def deleteAllPaths(context: SparkContext): Unit = {
    deletePath(context, stagingPath)
    deletePath(context, outputPath)
    deletePath(context, checkpointPath)
    deletePath(context, backupPath)
  }

  private def listPathStatus(context: SparkContext, path: String): Array[org.apache.hadoop.fs.FileStatus] = {
    val checkPath = new Path(path)
    // Hadoop's listStatus raises FileNotFoundException if the path does not exist.
    checkPath.getFileSystem(context.hadoopConfiguration).listStatus(checkPath)
  }

  @throws(classOf[IOException])
  @throws(classOf[EventRollUpFatalException])
  @throws(classOf[com.ibm.event.api.EventApiException])
  private def runTask(): Unit = {
    // createContext must run first, because it sets outputPath, which is listed after the commit.
    val context = createContext

    var partitionID = 0
    var maxPartitionID = 2
    var round = 0
    // The loop runs exactly once: partitionID goes from 0 to 2, the context commits, and then the
    // output listing is printed.
    while (round < 1) {
      val startTimeInMillis = System.currentTimeMillis()
      val elapsedTimeInMillis = System.currentTimeMillis() - startTimeInMillis
      partitionID = partitionID + maxPartitionID
      context.commit()
      round += 1
      // The s interpolator places the newline-joined output paths directly after the message text
      // held in the string table.
      println(StringContext(strings(27), "").s(
        listPathStatus(sparkSession.sparkContext, outputPath).map(_.getPath.toString).mkString("\n")))
    }
    context.close()
    println(strings(35))
  }

  @throws(classOf[IOException])
  @throws(classOf[EventRollUpFatalException])
  @throws(classOf[com.ibm.event.api.EventApiException])
  private def runRollUp(): Unit = {
    val context = createContext
    var minPartitionID = 6
    val maxPartitionID = 2
    // Each of the three passes prints the level line and then commits; minPartitionID grows by 2
    // per pass, so the lines show 0 6 2, 0 8 2 and 0 10 2.
    for(_ <- 0 until 3) {
      val startTimeInMillis = System.currentTimeMillis()
      levels.foreach { level => println(s"$level $minPartitionID $maxPartitionID") }
      val elapsedTimeInMillis = System.currentTimeMillis() - startTimeInMillis
      minPartitionID += maxPartitionID
      context.commit()
    }
    context.close()
  }

  @throws(classOf[IOException])
  @throws(classOf[EventRollUpFatalException])
  def createContext: RollUpContext = {
    val coordinationWriteFrequency: Long = ConfigurationReader.rollerFrequency
    val zkConfig = new com.ibm.event.coordination.ZkConfiguration().get()
    val tempDir = new com.ibm.event.coordination.CoordinationService(zkConfig).client().forPath(rootPath).tempDir()
    // The staging path uses its own separator. The other three share a second one and differ only
    // in the suffix after the table name, so all four end up under the same temp directory.
    setStagingPath(tempDir + strings(32) + tableSchema.tableName)
    setOutputPath(tempDir + strings(43) + tableSchema.tableName + strings(33))
    setBackupPath(tempDir + strings(43) + tableSchema.tableName + strings(21))
    setCheckpointPath(tempDir + strings(43) + tableSchema.tableName + strings(18))

      var numberOfRetries = 1
        var writeMetaFileOnCompletion = false
        var performRetentionOnCompletion = true
        var useCompression = false;
        // The three flags write no meta file, keep retention on and turn compression off for this
        // context.
        try {
            new RollUpContext(sparkSession, rootPath, levels, rollupSchema, stagingPath, outputPath,
                              checkpointPath, backupPath, parallelism, writeMetaFileOnCompletion, performRetentionOnCompletion,
                              useCompression, null)
        } catch {
          // Both handlers log and then rethrow the same exception, so callers still see the
          // failure.
          case ioEx: java.io.IOException => {
            ioEx.printStackTrace()
            throw ioEx
          }
          case fatal: EventRollUpFatalException =>
            println(StringContext(strings(9), "").s(fatal.getMessage))
            throw fatal
        }
  }

  /**
   * Exit codes are -1 when no argument is given, 1 for an unknown command and 0 after a command
   * finishes. An exception from runTask or runRollUp escapes before the final exit.
   */
  def runCommand(args: Array[String]): Unit = {
    if (args.length < 1) {
      println(strings(29))
      System.exit(-1)
    }

    val command = args(0)

    if (command == strings(26)) {
      runTask()
    } else if (command == strings(37)) {
      runRollUp()
    } else {
      println(StringContext(strings(39), strings(45)).s(args))
      System.exit(1)
    }

    System.exit(0)
  }

  // Maps a known variable name to its value
  private def resolveName(s: String): String = {
    // The guards are checked in order and the first equal name wins; any other input raises a
    // RuntimeException whose message ends with that input.
    s match {
      case _ if s == strings(28) => strings(47)
      case _ if s == strings(4)  => strings(5)
      case _ if s == strings(3)  => strings(6)
      case _ if s == strings(19) => strings(30)
      case _ if s == strings(36) => strings(11)
      case _ if s == strings(2)  => strings(48)
      case _ if s == strings(40) => strings(15)
      case _ if s == strings(23) => strings(0)
      case _ if s == strings(12) => strings(17)
      case _ if s == strings(41) => strings(24)

      case _ => throw new RuntimeException(StringContext(strings(44), "").s(s))
    }
  }

  /**
   * Both branches return a string with the same characters as name, and a RuntimeException is
   * rethrown unchanged.
   */
  private def interpolate(name: String): String = {
    try {
      if (name.startsWith(strings(1))) {
        s"$name"
      } else {
        name
      }
    } catch {
      case e: RuntimeException => throw e
    }
  }

}
