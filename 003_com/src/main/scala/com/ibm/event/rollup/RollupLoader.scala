/*
 * Builds a fresh event database and table, then for each requested hour generates synthetic
 * partitions in parallel into Parquet files under a shared path and rolls them up with a Roller,
 * timing each roll-up. run fixes the order: mute Parquet logging, create the database and table,
 * resolve the shared path through the ZooKeeper coordinator, build Spark and the Roller, loop over
 * hours, then drop the database and stop Spark. Every name and message comes from the string table
 * built when the object initializes, so that table must be declared before any field that reads
 * it. writeRows and listFilePaths are standalone helpers.
 */
package com.ibm.event.rollup

import java.util.logging.{Level, Logger}

import com.ibm.event.catalog.{ColumnOrder, IndexSpecification, SortSpecification, TableSchema}
import com.ibm.event.coordination.{Manager, ZkUtil}
import com.ibm.event.example.ControllerableDataGenerator
import com.ibm.event.oltp.EventContext
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.Log
import org.apache.parquet.hadoop.{ParquetOutputCommitter, ParquetRecordReader}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

object RollupLoader {
  // encoded string table, decoded when the object is initialized
  private val strings: Array[String] = decodeStrings("", 20, 57) ++ decodeStrings("", 15, 70)

  /**
   * A millisecond timestamp suffix gives each run its own database name; this works only because
   * strings is initialized above it.
   */
  private val databaseName = strings(12) + System.currentTimeMillis()
  val schemaName: String = strings(32)

  val tableSchema: TableSchema =
    TableSchema(schemaName,
      StructType(Seq(
        StructField(strings(33), IntegerType, nullable = false),
        StructField(strings(11), IntegerType, nullable = false),
        StructField(strings(27), LongType, nullable = false),
        StructField(strings(7), DoubleType, nullable = false)
      )),
      shardingColumns = Seq(strings(18), strings(22)),
      pkColumns = Seq(strings(18), strings(22), strings(13)))

  /**
   * Indexes on the two sharding columns, sorted descending with nulls last on the third key
   * column, and includes one extra column.
   */
  val indexSpec: IndexSpecification = IndexSpecification(
    strings(0),
    tableSchema,
    Seq(strings(18), strings(22)),
    Seq(SortSpecification(strings(13), ColumnOrder.DescendingNullsLast)),
    Seq(strings(17)))

  /**
   * Keeps the base table's name and keys but puts two Long columns in front of its fields: a
   * non-null primary one and a nullable secondary one.
   */
  val rollupSchema: TableSchema =
    TableSchema(tableName = tableSchema.tableName,
      new StructType(Array(
        StructField(name = RollupDefaults.getPrimaryName,
          dataType = LongType, nullable = false),
        StructField(name = RollupDefaults.getSecondaryName,
          dataType = LongType, nullable = true)) ++
        tableSchema.schema.fields),
      shardingColumns = tableSchema.shardingColumns,
      pkColumns = tableSchema.pkColumns,
      partitionColumns = tableSchema.partitionColumns)

  /**
   * createTable returns an error as a defined Option; that case prints the error and aborts with
   * an exception, so the success message prints only when the table was created.
   */
  private def createTable(implicit context: EventContext): Unit = {
    val outcome = context.createTable(tableSchema)

    if (outcome.isDefined) {
      println(StringContext(strings(25), "").s(outcome.get))
      throw new RuntimeException(strings(3))
    }
    println(StringContext(strings(23)).s())
  }

  /**
   * A defined error result becomes a RuntimeException carrying its errStr.
   */
  private def dropTable(schemaName: String)(implicit context: EventContext): Unit = {
    val errors = context.dropTable(schemaName)

    if (errors.isDefined) {
      throw new RuntimeException(errors.get.errStr)
    }
  }

  /**
   * Writes the rows in sequence order into one Parquet file; if writeRow throws, close is never
   * reached.
   */
  def writeRows(tableSchema: TableSchema, rows: Seq[Row], writePath: Path,
      hadoopConfiguration: Configuration): Unit = {

    val events = new EventParquetFileWriter(
      writePath, tableSchema.schema, hadoopConfiguration)

    // write to file
    rows.foreach(row => events.writeRow(row))

    events.close()
  }

  /**
   * Each index from 0 until tasks is mapped through RollupTask to a Future[Long]. ResultMerger
   * folds the results together, and Await blocks with no timeout until all of them finish. A
   * failed task rethrows from Await, and Future.reduce on an empty sequence fails, so tasks must
   * be at least 1.
   */
  private def loadParallel(
      dataPartitions: Seq[ControllerableDataGenerator], startPartition: Int,
      rollupSchema: TableSchema, coordinate: Int, timeValue: Long, tasks: Int,
      outputPath: Path, maxEventsPerFile: Int): Unit = {

    val hadoopConfiguration = new Configuration

    val taskFutures = (0 until tasks).map(new RollupTask(
      dataPartitions, startPartition, rollupSchema, coordinate, timeValue, outputPath,
      maxEventsPerFile, hadoopConfiguration))

    // register a completion handler on every task
    taskFutures.foreach(new FutureCompletionHandler)

    val overallResultFuture: Future[Long] =
      Future.reduce[Long, Long](futures = taskFutures)(new ResultMerger)

    // block on overall result
    Await.result(overallResultFuture, Duration.Inf)
  }

  private def listStatuses(sc: org.apache.spark.SparkContext, location: String)
      : Array[org.apache.hadoop.fs.FileStatus] = {
    val path = new org.apache.hadoop.fs.Path(location)
    val fs = path.getFileSystem(sc.hadoopConfiguration)
    fs.listStatus(path)
  }

  /**
   * Files come before the contents of subdirectories, which are walked recursively; for example,
   * a.parquet plus sub/b.parquet yields a.parquet and then b.parquet.
   */
  def listFilePaths(sc: org.apache.spark.SparkContext, location: String): Seq[String] = {
    val fileStatuses = listStatuses(sc, location)
    val files = fileStatuses.filter(_.isFile).map(_.getPath.toString).filter(!_.isEmpty)
    val dirs = fileStatuses.filter(_.isDirectory)
    files ++ dirs.flatMap(dir => listFilePaths(sc, dir.getPath.toString))
  }

  def run(args: Array[String]): Unit = {
    // Arguments 0 to 4 are read below, so fewer than five ends the process with status -1.
    if (args.size < 5) {
      println(strings(8))
      System.exit(-1)
    }

    // mute the Parquet logger
    Class.forName(classOf[Log].getName)
    // Loading the class first runs its static logger setup. Its handlers can then be removed so
    // Parquet package output goes only through the parent handlers, and the committer and reader
    // loggers are raised to SEVERE.
    val rlogger2 = Logger.getLogger(classOf[Log].getPackage.getName)
    rlogger2.getHandlers.foreach(rlogger2.removeHandler(_))
    rlogger2.setUseParentHandlers(true)
    Class.forName(classOf[ParquetOutputCommitter].getName)
    Logger.getLogger(classOf[ParquetOutputCommitter].getName).setLevel(Level.SEVERE)
    Class.forName(classOf[ParquetRecordReader[_]].getName)
    Logger.getLogger(classOf[ParquetRecordReader[Row]].getName).setLevel(Level.SEVERE)

    // The implicit context is the one createTable uses.
    implicit val context = EventContext.createDatabase(databaseName)
    println(StringContext(strings(28), strings(1)).s(databaseName))

    createTable(context)

    val zkResolver = new ZkUtil
    // The coordinator's shared path for this database is the prefix of all four input and output
    // paths built below.
    val loaderConfig = new Manager(zkResolver.getEnsemble())
        .getCoordinator()
        .getDatabase(databaseName)
        .getSharedPath()
    val rollupOutputPath =
        loaderConfig + strings(6) + rollupSchema.tableName + strings(9)
    val absoluteInputPath =
      loaderConfig + strings(19) + rollupSchema.tableName + strings(16)
    val absoluteOutputPath =
      loaderConfig + strings(19) + rollupSchema.tableName + strings(24)
    val absoluteOutputPathNew =
        loaderConfig + strings(19) + rollupSchema.tableName + strings(2)

    val doCleanOutputDir = false
    // Argument order: 0 is the coordinate, 1 is the maximum events per output file, 2 is the hour
    // count, 3 is the append flag, and 4 is the input parallelism spec.
    val coordinate = args(0).toInt
    val outputFileMaxEvents = args(1).toInt

    val sparkBuilder = SparkSession
        .builder()
        .appName(strings(15))
        .master(Option(System.getenv(strings(35))).getOrElse("local[*]"))
        .config(strings(30), false)
        .config(strings(10), false)
        .config(strings(4), false)
        .config(strings(14), true)

    val sparkSession = sparkBuilder.getOrCreate()
    val sparkContext = sparkSession.sparkContext

    val doAppend = args(3).toBoolean

    val rollupUnit = new Roller(
      sparkSession,
      databaseName,
      rollupSchema,
      0,
      rollupOutputPath,
      absoluteInputPath,
      absoluteOutputPath,
      outputFileMaxEvents,
      false,
      doAppend,
      doCleanOutputDir,
      null,
      RollupDefaults.getFallbackName)

    val numHours = args(2).toInt
    val outputParallelism = 50
    val maxEventsPerFile = 100000
    // Each piece of the spec is split at a comma into an (Int, Double) pair.
    val inputParallelism = args(4).split("").map(x => { val xy = x.split(","); (xy(0).toInt, xy(1).toDouble)})
    val dataPartitions =
      (0 until outputParallelism).map(new DataGeneratorFactory(outputParallelism, inputParallelism))

    // Hour c passes startPartition c and timeValue c times 50; for example, c = 2 gives 100.
    for (c <- 0 until numHours) {
      loadParallel(
        dataPartitions, c, rollupSchema,
        coordinate = 0, timeValue = c * outputParallelism,
        outputParallelism, new Path(rollupOutputPath),
        maxEventsPerFile)
      println(StringContext(strings(26), strings(29), strings(31))
          .s(outputParallelism, maxEventsPerFile))

      // Only rollUp is timed; the parallel load before it is not counted.
      val startTS = System.currentTimeMillis
      rollupUnit.rollUp()
      val totalTS = System.currentTimeMillis - startTS
      println(StringContext(strings(20), strings(21), strings(34)).s(c, totalTS))
    }

    // The database is dropped and the context cleaned up before Spark is stopped.
    EventContext.dropDatabase(databaseName)
    println(strings(5))
    EventContext.cleanUp()
    sparkContext.stop()
  }

  // each encoded chunk is preceded by its length; the first length is given
  private def decodeStrings(encoded: String, firstLength: Int, seed: Int): Array[String] = {
    val keys = Array(68, 52, 90, 26, 11, 64, 58)
    val decoded = ArrayBuffer[String]()
    var position = 0
    var chunkLength = firstLength
    var more = true
    while (more) {
      val chars = encoded.substring(position, position + chunkLength).toCharArray
      for (k <- chars.indices) {
        chars(k) = (chars(k) ^ seed ^ keys(k % 7)).toChar
      }
      decoded += new String(chars).intern()
      position += chunkLength
      if (position < encoded.length) {
        chunkLength = encoded.charAt(position)
        position += 1
      } else {
        more = false
      }
    }
    decoded.toArray
  }
}
