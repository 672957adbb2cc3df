/*
 * Benchmarks repeated rollups over generated data. It creates a database with a timestamped name
 * and a table in it, then resolves four table paths under the database's root path from the
 * metadata service. It starts a Spark session and a RollupContext over a rollup schema, which is
 * the base columns with id, start and end columns in front. Each loop pass writes generated
 * batches into the tenant range path through concurrent loader tasks, then times one rollup. The
 * database is dropped and Spark stopped at the end. All literal text comes from a string table
 * decoded when the object is first used.
 */
package com.ibm.event.rollup

import java.util.logging.{Level, Logger}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.Log
import org.apache.parquet.hadoop.{ParquetOutputCommitter, ParquetRecordReader}
import org.apache.spark.SparkContext
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.b.a.a.a.b
import org.apache.spark.sql.types._

import com.ibm.event.catalog.{IndexSpecification, SortSpecification, TableSchema}
import com.ibm.event.catalog.ColumnOrder._
import com.ibm.event.coordination.{CoordinationConfig, MetadataClient}
import com.ibm.event.example.ControllerableDataGenerator
import com.ibm.event.oltp.EventContext

object RollupTest {

  // Encoded string table: two segments of length-prefixed chunks, each XOR-ed with its own key.
  private val strings: Array[String] = {
    // Chunks are stored one after another in order, so slot n holds the n-th chunk; more than 36
    // chunks would throw ArrayIndexOutOfBoundsException.
    val decoded = new Array[String](36)
    val mask = Array(3, 5, 23, 111, 99, 61, 11)
    var count = 0
    for ((data, firstLength, key) <- Seq(("", 15, 64), ("", 21, 90))) {
      var length = firstLength
      var pos = 0
      var more = true
      while (more) {
        val chars = data.substring(pos, pos + length).toCharArray
        for (j <- chars.indices) {
          // Each char is XOR-ed with the segment key and a mask value that cycles every seven
          // positions, so char 8 of a chunk uses mask(1).
          chars(j) = (chars(j) ^ key ^ mask(j % 7)).toChar
        }
        decoded(count) = new String(chars).intern()
        count += 1
        pos += length
        if (pos < data.length) {
          // The char after a chunk gives the next chunk's length, so chunk lengths come from the
          // data itself.
          length = data.charAt(pos)
          pos += 1
        } else {
          more = false
        }
      }
    }
    decoded
  }

  /**
   * The millisecond suffix gives each run its own database name, so an earlier run's database does
   * not clash.
   */
  private val databaseName = strings(16) + System.currentTimeMillis
  val tableName = strings(21)
  val baseSchema = TableSchema(
    tableName,
    StructType(Seq(
      StructField(strings(2), IntegerType, false),
      StructField(strings(22), IntegerType, false),
      StructField(strings(10), LongType, false),
      StructField(strings(17), DoubleType, false))),
    Seq(strings(15), strings(6)),
    Seq(strings(15), strings(6), strings(27)))
  val indexSpec = new IndexSpecification(strings(34), baseSchema, Seq(strings(15), strings(6)),
    Seq(new SortSpecification(strings(27), DescendingNullsLast)), Seq[String](strings(14)))

  /**
   * The three columns go before the base fields, so the four base fields sit at positions 3 to 6
   * of seven; only start and end allow nulls.
   */
  val rollupSchema = TableSchema(
    baseSchema.tableName,
    new StructType(Array(
      StructField(Constants.idColumn, LongType, false),
      StructField(Constants.startColumn, LongType, true),
      StructField(Constants.endColumn, LongType, true)) ++
      baseSchema.schema.fields),
    baseSchema.shardingColumns,
    baseSchema.pkColumns,
    baseSchema.partitionColumns)

  /**
   * ctx.createTable reports failure as a defined Option; the error is printed and a
   * RuntimeException stops the run.
   */
  private def createTable(ctx: EventContext): Unit = {
    val errorDuringCreateTable = ctx.createTable(baseSchema)
    if (errorDuringCreateTable.isDefined) {
      println(StringContext(strings(20), "").s(errorDuringCreateTable.get))
      throw new RuntimeException(strings(32))
    }
    println(StringContext(strings(4)).s())
  }

  private def dropTable(ctx: EventContext, tableName: String): Unit = {
    val errorDuringDropTable = ctx.dropTable(tableName)
    if (errorDuringDropTable.isDefined) {
      throw new RuntimeException(errorDuringDropTable.get.errStr)
    }
  }

  /**
   * Passes each row to RowWriter over one writer built from the path, the schema's struct type and
   * conf, then calls l on it after the last row.
   */
  def writeRows(tableSchema: TableSchema, rows: Seq[Row], outputDirPath: Path, conf: Configuration)
  : Unit = {
    val writer = new b(outputDirPath, tableSchema.schema, conf)
    rows.foreach(new RowWriter(writer))
    writer.l()
  }

  private def runLoaders(
      gens: Seq[ControllerableDataGenerator],
      gBatchOffset: Int,
      tableSchema: TableSchema,
      offset: Int,
      numBatchesPerWriter: Long,
      batchSize: Int,
      outputDirPath: Path,
      id: Int)
  : Unit = {
    // One Configuration is shared by every loader task of this call.
    val conf = new Configuration

    // One LoaderTask result is made per index, so batchSize sets how many tasks run at once.
    val writers = (0 until batchSize).map(new LoaderTask(
        gens, gBatchOffset, tableSchema, offset,
        numBatchesPerWriter, outputDirPath, id, conf))

    writers.foreach(new ResultLogger)

    // Wait for success.
    val res = Future.reduce(writers)(new ResultReducer)
    // Future.reduce fails if any task fails, and Await rethrows that failure here; with batchSize
    // 0 the collection is empty and reduce fails with NoSuchElementException.
    Await.result(res, Duration.Inf)
  }

  private def listFiles(sc: SparkContext, directory: String)
  : Array[org.apache.hadoop.fs.FileStatus] = {
    val path = new Path(directory)
    path.getFileSystem(sc.hadoopConfiguration).listStatus(path)
  }

  /**
   * Top-level names pass through StatusToPath and NonEmptyFilter; each directory entry is also
   * handed to SubdirectoryLister, and those results are appended after the top-level ones.
   */
  def listFileNames(sc: SparkContext, directory: String): Seq[String] = {
    val directoryListing = listFiles(sc, directory)

    // Return files from the top-level directory.
    val result = directoryListing.map(new StatusToPath).filter(new NonEmptyFilter)

    // Add the entries found in the subdirectories.
    val subdirectories = directoryListing.filter(new DirectoryFilter)
    val subdirectoryResult = subdirectories.flatMap(new SubdirectoryLister(sc))

    result ++ subdirectoryResult
  }

  def runBenchmark(args: Array[String]): Unit = {
    // args(0) to args(3) are parsed with toInt and toBoolean, which throw on malformed text; fewer
    // than five args prints usage and exits with -1.
    if (args.length < 5) {
      println(strings(11))
      System.exit(-1)
    }

    // Load one class from each package that has to be silenced.
    Class.forName(classOf[Log].getName)
    // Loading the class first lets its static setup run before its handlers are reset, so records
    // then go only to the parent handlers.
    val persLogger = Logger.getLogger(classOf[Log].getPackage().getName())
    persLogger.getHandlers().foreach(new HandlerReset(persLogger))
    persLogger.setUseParentHandlers(true)

    Class.forName(classOf[ParquetOutputCommitter].getName)
    Logger.getLogger(classOf[ParquetOutputCommitter].getName).setLevel(Level.SEVERE)
    Class.forName(classOf[ParquetRecordReader[_]].getName)
    Logger.getLogger(classOf[ParquetRecordReader[_]].getName).setLevel(Level.SEVERE)

    // Set up event store objects.
    val ctx = EventContext.createDatabase(databaseName)
    println(StringContext(strings(1), strings(23)).s(databaseName))
    createTable(ctx)

    val connectionEndpoints =
      // The lookup needs the database created above, so this must follow createDatabase.
      new MetadataClient(new CoordinationConfig().endpoint()).databases().lookup(databaseName).rootPath()
    val tenantRangeTableName = connectionEndpoints + strings(28) + rollupSchema.tableName +
        strings(9)
    val systemRangeTableName = connectionEndpoints + strings(8) + rollupSchema.tableName +
        strings(26)
    val tenantClusterTableName = connectionEndpoints + strings(8) + rollupSchema.tableName +
        strings(35)
    val systemClusterTableName = connectionEndpoints + strings(8) + rollupSchema.tableName +
        strings(33)

    val flush = false
    val batchSize = args(0).toInt
    val numBatches = args(1).toInt

    val spark = SparkSession.builder
        .appName(strings(30))
        .master(Option(System.getenv(strings(25))).getOrElse(
          s"local[${Runtime.getRuntime.availableProcessors}]"))
        .config(strings(18), false)
        .config(strings(7), false)
        .config(strings(24), false)
        .config(strings(19), true)
        .getOrCreate()
    val sc = spark.sparkContext
    val doUpsert = args(3).toBoolean
    val benchmark = new RollupContext(spark, databaseName, rollupSchema, 0, tenantRangeTableName,
      tenantClusterTableName, systemRangeTableName, systemClusterTableName, batchSize, numBatches,
      false, doUpsert, flush, null, Constants.defaultOptions)

    val numBatchesPerWriter = args(2).toInt
    val numBatchesPerRun = 50
    val recordsPerBatch = 100000
    val deviceIds = args(4).split("").map(new ColumnParser)
    val gens = (0 until numBatchesPerRun).map(new BatchGenerator(numBatchesPerRun, deviceIds))
    for (i <- 0 until numBatchesPerWriter) {
      // runLoaders receives numBatchesPerRun as its batchSize, so 50 loader tasks run in each
      // pass, and recordsPerBatch arrives as its id.
      runLoaders(gens, i, rollupSchema, 0, i * numBatchesPerRun,
        numBatchesPerRun, new Path(tenantRangeTableName), recordsPerBatch)
      println(StringContext(strings(12), strings(13), strings(5)).s(numBatchesPerRun, recordsPerBatch))

      // Only the rollup is timed, not loading, and the time is printed in milliseconds for pass i.
      val rollupStart = System.currentTimeMillis

      benchmark.rollup()

      val rollupEnd = System.currentTimeMillis
      println(StringContext(strings(0), strings(29), strings(3)).s(i, rollupEnd - rollupStart))
    }

    // The database is dropped before EventContext.cleanUp and the Spark context is stopped last.
    EventContext.dropDatabase(databaseName)
    println(strings(31))
    EventContext.cleanUp()
    sc.stop()
  }

}
