/*
 * Runs a timed rollup load: it creates a database and table through EventContext, derives storage
 * paths from the coordination catalog's root path, starts a Spark session and builds a
 * RollupContext over those paths. For each requested batch it runs parallel loaders against the
 * Parquet data location, then times rollupContext.processBatch and prints the elapsed
 * milliseconds. Afterwards it drops the database, cleans up EventContext and stops Spark. Printed
 * text, column names and path segments all come from the strings table, which is filled once when
 * the object is initialised.
 */
package com.ibm.event.rollup

import scala.concurrent._
import scala.concurrent.ExecutionContext.Implicits._
import scala.concurrent.duration.Duration

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.parquet.Log
import org.apache.parquet.hadoop.{ParquetOutputCommitter, ParquetRecordReader}
import org.apache.spark.SparkContext
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, StructField, StructType}

import com.ibm.event.catalog._
import com.ibm.event.coordination.{ConnectionClient, CoordinationConfig}
import com.ibm.event.example.ControllerableDataGenerator
import com.ibm.event.oltp.EventContext

/*
 * Program arguments: numConsumers numLoaders numBatches
 *                    flushEachBatch keyFrequencyPattern
 */
object RollupJob {

  // encoded string table, decoded once when the object is initialised
  private val strings: Array[String] = {
    // Decoded strings fill a fixed table of 36 slots in the order their segments are read, and
    // every later lookup is an index into it.
    val table = new Array[String](36)
    var count = 0
    // Each segment's length is read from the character just before it, except the first, whose
    // length is passed in. pos starts at -1 so the first increment lands on index 0, and after
    // each segment pos points at the next length character until the data runs out.
    def decodeSegment(data: String, firstLength: Int, key: Int): Unit = {
      var pos = -1
      var length = firstLength
      var more = true
      while (more) {
        pos += 1
        val chars = data.substring(pos, pos + length).toCharArray
        for (i <- chars.indices) {
          // Each character is XORed with the segment key combined with one of seven masks chosen
          // by position modulo 7, so index 7 reuses the mask of index 0.
          val mask = i % 7 match {
            case 0 => 71
            case 1 => 1
            case 2 => 47
            case 3 => 62
            case 4 => 53
            case 5 => 111
            case _ => 23
          }
          chars(i) = (chars(i) ^ (key ^ mask)).toChar
        }
        table(count) = new String(chars).intern()
        count += 1
        pos += length
        more = pos < data.length
        if (more) length = data.charAt(pos)
      }
    }
    decodeSegment("", 40, 52)
    decodeSegment("", 32, 78)
    table
  }

  /**
   * Appending the current time in milliseconds gives each run a distinct name, and run also uses
   * this value as the database name.
   */
  private val tableName: String = strings(30) + System.currentTimeMillis
  private val dbName: String = strings(2)
  /**
   * Four non-nullable columns (two Int, one Long, one Double); rows are sharded by two columns and
   * keyed by those two plus a third.
   */
  private val tableSchema: TableSchema = TableSchema(
    dbName,
    StructType(Seq(
      (StructField(strings(13), IntegerType, false)),
      (StructField(strings(31), IntegerType, false)),
      (StructField(strings(25), LongType, false)),
      (StructField(strings(33), DoubleType, false)))),
    shardingColumns = Seq(strings(15), strings(17)),
    pkColumns = Seq(strings(15), strings(17), strings(27)))
  /**
   * Index over the two sharding columns, sorted descending with nulls last on one further column,
   * with one extra listed column.
   */
  private val indexSpec: IndexSpecification = new IndexSpecification(
    strings(20),
    tableSchema,
    Seq(strings(15), strings(17)),
    Seq(SortSpecification(strings(27), ColumnOrder.DescendingNullsLast)),
    Seq(strings(28)))

  /**
   * Prepends a non-null rollup id and nullable start and end Long columns to the base fields, so a
   * base field at position 0 sits at position 3 here, and keeps the base name, sharding, key and
   * partition columns.
   */
  private val rollupSchema: TableSchema = {
    TableSchema(tableSchema.tableName,
      StructType(
        Array(
          StructField(ColumnNames.rollupIdColumn, LongType, false),
          StructField(ColumnNames.rollupStartColumn, LongType, true),
          StructField(ColumnNames.rollupEndColumn, LongType, true)) ++ tableSchema.schema.fields),
      tableSchema.shardingColumns, tableSchema.pkColumns, tableSchema.partitionColumns)
  }

  private def getTableName(): String = tableName
  def getDbName(): String = dbName
  def getTableSchema(): TableSchema = tableSchema
  def getIndexSpec(): IndexSpecification = indexSpec
  def getRollupSchema(): TableSchema = rollupSchema

  private def createRollupTable(context: EventContext): Unit = {
    // create test table
    val errorOption1 = context.createTable(getTableSchema())
    // The error is printed before throwing because the thrown message does not include it.
    if (errorOption1.isDefined) {
      println(new StringContext(strings(5), "").s(errorOption1.get))
      throw new RuntimeException(strings(35))
    }
    println(new StringContext(strings(29)).s())
  }

  private def dropRollupTable(
      context: EventContext, tableName: String): Unit = {
    // drop test table
    val dropTableError = context.dropTable(tableName)
    if (dropTableError.isDefined) {
      throw new RuntimeException(dropTableError.get.errStr)
    }
  }

  def writeRows(tableSchema: TableSchema,
                rows: Seq[Row],
                path: Path,
                conf: Configuration): Unit = {

    // The writer is built over the target path and schema, each row is handed to it through
    // WriteRowConsumer, and l() is called once after all rows.
    val rowWriter = new org.apache.spark.sql.b.a.a.a.b(
        path, tableSchema.schema, conf)
    rows foreach new WriteRowConsumer(rowWriter)
    rowWriter.l()
  }

  private def runLoaders(rollupLoadRowSourceSeq: Seq[ControllerableDataGenerator],
                         batchNum: Int,
                         rollupSchema: TableSchema,
                         numGroupsPerBatchPerTask: Int,
                         rollupDimensionSpaceStartIndex: Long,
                         numRowsPerDimensionKeyPerBatch: Int,
                         dataLocation: Path,
                         partitionValue: Int): Unit = {
    val config: Configuration = new Configuration()
    // Builds one loader per index in the range; run passes 50, so each batch starts 50 loaders
    // that share one Configuration.
    val loaders = (0 until numRowsPerDimensionKeyPerBatch) map (
        new LoadTask(rollupLoadRowSourceSeq, batchNum, rollupSchema,
          numGroupsPerBatchPerTask, rollupDimensionSpaceStartIndex,
          dataLocation, partitionValue, config))
    loaders foreach new LoadFailureHandler
    // Future.reduce combines results with ResultMerger and fails if any loader fails or the range
    // is empty; Await has no timeout, so a hung loader stalls the batch.
    val totalWrittenFut = Future.reduce(loaders)(new ResultMerger)
    Await result (totalWrittenFut, Duration.Inf)
  }

  private def listStatuses(context: SparkContext, path: String): Array[FileStatus] = {
    val hdfsPath: Path = new Path(path)
    hdfsPath.getFileSystem(context.hadoopConfiguration).listStatus(hdfsPath)
  }

  def listInputPaths(context: SparkContext, path: String): Seq[String] = {
    val statuses = listStatuses(context, path)
    // Entries mapped by FileStatusPathMapper and kept by PathFilter come first, followed by the
    // expansion of the entries that FileStatusFilter keeps.
    val files = statuses map new FileStatusPathMapper filter new PathFilter
    val dirs = statuses filter new FileStatusFilter flatMap new DirectoryExpander(context)
    files ++ dirs
  }

  def run(args: Array[String]): Unit = {
    // check input params
    if (args.size < 5) {
      println(strings(6))
      System.exit(-1)
    }
    // Class.forName initialises each Parquet class first, so the logger changes below take effect
    // after that initialisation: the package logger drops its own handlers and defers to its
    // parent, and the committer and reader loggers report only SEVERE.
    Class.forName(classOf[Log].getName)
    val parquetLoggerName = classOf[Log].getPackage().getName()
    val parquetLogger = java.util.logging.Logger.getLogger(parquetLoggerName)
    parquetLogger.getHandlers().foreach(new HandlerReset(parquetLogger))
    parquetLogger.setUseParentHandlers(true)
    Class.forName(classOf[ParquetOutputCommitter].getName())
    java.util.logging.Logger.getLogger(
      classOf[ParquetOutputCommitter].getName()).setLevel(java.util.logging.Level.SEVERE)
    Class.forName(classOf[ParquetRecordReader[Row]].getName())
    java.util.logging.Logger.getLogger(
      classOf[ParquetRecordReader[Row]].getName()).setLevel(java.util.logging.Level.SEVERE)

    // create database
    val context: EventContext = EventContext.createDatabase(getTableName())
    println(new StringContext(strings(18), strings(12)).s(getTableName()))

    // create table
    createRollupTable(context)

    // get rollup table attributes that will be used in loading
    val dataRoot: String = new ConnectionClient(new CoordinationConfig().connectionSettings())
      .catalog()
      .database(getTableName())
      .rootPath()
    val parquetDataLocation = dataRoot + strings(7) + getRollupSchema().tableName + strings(23)
    val processedInputsPath = dataRoot + strings(24) + getRollupSchema().tableName + strings(10)
    val failedInputsPath = dataRoot + strings(24) + getRollupSchema().tableName + strings(32)
    val stagedInputsPath = dataRoot + strings(24) + getRollupSchema().tableName + strings(3)
    val failOnProcessingError: Boolean = false

    // prepare params for loading
    val numConsumers: Int = args(0).toInt
    val numLoaders: Int = args(1).toInt

    val spark: SparkSession = SparkSession
      .builder
      .appName(strings(9))
      .master(Option(System.getenv(strings(22))).getOrElse(new DefaultMasterSupplier().apply()))
      .config(strings(0), false)
      .config(strings(34), false)
      .config(strings(8), false)
      .config(strings(14), true)
      .getOrCreate()
    val sc: SparkContext = spark.sparkContext

    val flushEachBatch: Boolean = args(3).toBoolean
    val rollupContext: RollupContext = new RollupContext(
      spark,
      getTableName(),
      getRollupSchema(),
      0,
      parquetDataLocation,
      processedInputsPath,
      stagedInputsPath,
      failedInputsPath,
      numConsumers,
      numLoaders,
      false,
      flushEachBatch,
      failOnProcessingError,
      null,
      ColumnNames.dimensionColumn)
    val numBatches: Int = args(2).toInt
    val numGroupsPerBatchPerTask: Int = 50
    val partitionsPerBatch: Int = 100000
    // split("") yields one string per character, so a three-character pattern gives three mapped
    // entries.
    val dimensionKeyFrequencyPattern = args(4).split("") map new CharPairMapper
    // Fifty row sources are built once and reused by every batch.
    val rollupLoadRowSourceSeq: Seq[ControllerableDataGenerator] =
      (0 until numGroupsPerBatchPerTask) map new PairSeqBuilder(
        numGroupsPerBatchPerTask, dimensionKeyFrequencyPattern)

    // An exception in any batch ends run before the database drop and cleanup after the loop.
    for (batch ← 0 until numBatches) {
      // Arguments are positional: the group-count parameter receives 0, the dimension start index
      // receives batch * 50 (batch 3 starts at 150), and the loader count receives 50.
      runLoaders(
        rollupLoadRowSourceSeq,
        batch,
        getRollupSchema(),
        0,
        batch * numGroupsPerBatchPerTask,
        numGroupsPerBatchPerTask,
        new Path(parquetDataLocation),
        partitionsPerBatch)
      println(new StringContext(strings(1), strings(4), strings(11))
        .s(numGroupsPerBatchPerTask, partitionsPerBatch))
      // Only processBatch is timed, so loading time is not part of the printed milliseconds.
      val beforeUTMs: Long = System.currentTimeMillis
      rollupContext.processBatch()
      val afterUTMs: Long = System.currentTimeMillis
      println(new StringContext(strings(16), strings(21), strings(26))
        .s(batch, afterUTMs - beforeUTMs))
    }

    // drop database
    EventContext.dropDatabase(getTableName())
    println(strings(19))

    // clean up
    EventContext.cleanUp()
    sc.stop()
  }
}
