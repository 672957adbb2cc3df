/*
 * Benchmarks repeated rollups of one table. main creates a database with a unique name and its
 * table, then finds the table's groomed and rolled-up directories under the coordinator's shared
 * path. It then builds a Spark session and a Roller over the groomed schema. Each round writes a
 * batch of Parquet files into the groomed directory, one per generator in parallel futures, then
 * times only roller.rollUp() and prints the elapsed milliseconds. After the last round it drops
 * the database, cleans up the event context and stops Spark.
 */
package com.ibm.event.rollup

import java.util.logging.{Level, Logger}

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}
import org.apache.parquet.Log
import org.apache.parquet.hadoop.{ParquetOutputCommitter, ParquetRecordReader}
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import com.ibm.event.catalog._
import com.ibm.event.coordination.{Manager, ZkUtil}
import com.ibm.event.example.ControllerableDataGenerator
import com.ibm.event.oltp.EventContext

object RollerPerfTest {
  /**
   * The millisecond suffix gives each run its own database name, so a run never reuses a database
   * left by an earlier one.
   */
  private val dbname = "RollerTestDB" + System.currentTimeMillis()

  val tableName = "Satellite"

  val baseTableSchema = TableSchema(
    tableName,
    StructType(Seq(
      StructField(name = "satID", dataType = IntegerType, nullable = false),
      StructField(name = "pkid", dataType = IntegerType, nullable = false),
      StructField(name = "timestamp", dataType = LongType, nullable = false),
      StructField(name = "reading", dataType = DoubleType, nullable = false)
    )),
    shardingColumns = Seq("satID", "pkid"),
    pkColumns = Seq("satID", "pkid", "timestamp")
  )

  val indexSpec = IndexSpecification(
    indexName = "SatelliteMetricIndex",
    baseTableSchema,
    equalColumns = Seq("satID", "pkid"),
    sortColumns = Seq(SortSpecification("timestamp", ColumnOrder.DescendingNullsLast)),
    includeColumns = Seq("reading")
  )

  /**
   * Puts two Long columns from Roller (begin time non-null, previous TSN nullable) before the four
   * base fields and keeps the base sharding and key columns, so rows written to groomed files
   * follow this six-field order.
   */
  val groomedTableSchema = TableSchema(
    baseTableSchema.tableName,
    StructType(Array(StructField(Roller.beginTimeField, LongType, false),
      StructField(Roller.prevTSNField, LongType, true)) ++ baseTableSchema.schema.fields),
    shardingColumns = baseTableSchema.shardingColumns,
    pkColumns = baseTableSchema.pkColumns,
    baseTableSchema.partitionColumns
  )

  /**
   * createTable returns an Option holding an error; Some aborts the benchmark before any file is
   * generated.
   */
  private def createTable(context: EventContext): Unit = {
    val res = context.createTable(baseTableSchema)
    if (res.isDefined) {
      println(s"Error while creating table \n: ${res.get}")
      throw new RuntimeException("create table failed!")
    } else {
      println(s"Table successfully created.")
    }
  }

  private def dropTable(context: EventContext, tableName: String): Unit = {
    val error = context.dropTable(tableName)
    if (error.isDefined) {
      throw new RuntimeException(error.get.errStr)
    }
  }

  private def writeParquetFile(groomedTableSchema: TableSchema,
      rows: Seq[Row], file: Path, conf: Configuration): Unit = {
    val writer = new EventParquetFileWriter(file, groomedTableSchema.schema, conf)
    for (row <- rows) {
      writer.writeRow(row)
    }
    writer.close()
  }

  private def generateGroomedFiles(
      generators: Seq[ControllerableDataGenerator],
      time: Int,
      groomedTableSchema: TableSchema,
      shardID: Int,
      startBlockID: Long,
      numBlocks: Int,
      dir: Path,
      numRowsInEach: Int): Unit = {
    val conf = new Configuration()
    // Each block gets its own future on the global execution context: block i uses generators(i)
    // and block ID startBlockID + i, so generators needs at least numBlocks entries. For example,
    // shard 0, round 1, block 3 writes block ID 53 under a name like s<shard>.t<block>.parquet.
    val executions = for (i <- 0 until numBlocks) yield Future {
      val fileNameGenerator = new FileNameFormatter(groomedTableSchema.partitionColumns)
      val filename = s"s${fileNameGenerator.getShardIDString(shardID)}.t${fileNameGenerator.getBlockIDString(startBlockID + i)}.parquet"
      val path = new Path(dir, filename)
      writeParquetFile(groomedTableSchema, generators(i).generateRows(time, numRowsInEach), path, conf)
      i
    }
    executions.foreach(_.onComplete {
      case Success(_) =>
      case Failure(t) => throw new RuntimeException(t)
    })
    // Summing the indices only combines the futures into one (0 + 1 + … + 49 = 1225 for a 50-file
    // round). Await blocks until every write finishes and throws if any write failed.
    // Future.reduce also fails on an empty sequence, so numBlocks must be at least 1.
    val aggreateResult = Future.reduce(executions)(_ + _)
    Await.result(aggreateResult, Duration.Inf)
  }

  private def listDir(sc: SparkContext, dir: String): Array[FileStatus] = {
    val path = new Path(dir)
    val fs: FileSystem = path.getFileSystem(sc.hadoopConfiguration)
    fs.listStatus(path)
  }

  private def getAllParquetFiles(sc: SparkContext, dir: String): Seq[String] = {
    val subDirs = listDir(sc, dir)
    val parquetFiles = subDirs.map(_.getPath.toString).filter(_.endsWith(".parquet"))
    val otherFiles = subDirs.filter(_.isDirectory).flatMap(f =>
      getAllParquetFiles(sc, f.getPath.toString))

    parquetFiles ++ otherFiles
  }

  def main(args: Array[String]): Unit = {
    // Five positional arguments are required: move parallelism, default parallelism, round count,
    // a boolean flag and the generator probabilities.
    if (args.size < 5) {
      println("<move degree of parallelism> <degree of parallelism> <# of rounds> <noupdate> <generator probas>")
      System.exit(-1)
    }

    // set up logger to prevent parquet log spew
    Class.forName(classOf[Log].getName)
    val parquetLogger: Logger = Logger.getLogger(classOf[Log].getPackage.getName)
    // With Parquet's own handlers removed, its messages go only through the parent (root) logger's
    // configuration.
    parquetLogger.getHandlers.foreach(parquetLogger.removeHandler(_))
    parquetLogger.setUseParentHandlers(true)
    Class.forName(classOf[ParquetOutputCommitter].getName)
    Logger.getLogger(classOf[ParquetOutputCommitter].getName).setLevel(Level.SEVERE)
    Class.forName(classOf[ParquetRecordReader[_]].getName)
    Logger.getLogger(classOf[ParquetRecordReader[_]].getName).setLevel(Level.SEVERE)

    val oltpContext = EventContext.createDatabase(dbname)
    println(s"created the database $dbname...")
    createTable(oltpContext)
    val zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
    val dbDir = zkCoordinator.getDatabase(dbname).getSharedPath()
    val groomedDir = dbDir + "/data/" + groomedTableSchema.tableName + "/groomed"
    val currentDir = dbDir + "/data/" + groomedTableSchema.tableName + "/rolledup/current"
    val fileListDir = dbDir + "/data/" + groomedTableSchema.tableName + "/rolledup/filelist"
    val historyDir = dbDir + "/data/" + groomedTableSchema.tableName + "/rolledup/history"
    val useExternalHiveMetaStore = false

    val ps1DegreeOfParallelism = args(0).toInt
    val defaultParallelism = args(1).toInt

    // Uses the MASTER environment variable when it is set and falls back to local mode with all
    // cores.
    val sparkSession = SparkSession.builder()
      .appName("RollerPerfTest")
      .master(Option(System.getenv("MASTER")).getOrElse(s"local[*]"))
      // disable the vectorized parquet reader
      .config("spark.sql.parquet.enableVectorizedReader", false)
      // don't read parquet binary columns as string
      .config("spark.sql.parquet.binaryAsString", false)
      // don't read parquet int96 columns as timestamp
      .config("spark.sql.parquet.int96AsTimestamp", false)
      // write parquet in the legacy format
      .config("spark.sql.parquet.writeLegacyFormat", true)
      .getOrCreate()

    val sc = sparkSession.sparkContext
    // args(3) must parse as true or false; other text throws before the Roller is built.
    val usedForFWWOnly = args(3).toBoolean
    val roller = new Roller(
      sparkSession,
      dbname,
      groomedTableSchema,
      0,
      groomedDir,
      currentDir,
      fileListDir,
      defaultParallelism,
      false,
      usedForFWWOnly,
      useExternalHiveMetaStore,
      null)

    val n = args(2).toInt
    val numFilesPerRound = 50
    val numRowsInFile = 100000
    // Expects comma-separated time:probability pairs, e.g. "0:0.7,1:0.3" gives
    // Array((0,0.7),(1,0.3)). A pair with no colon or a non-numeric part throws here.
    val probs = args(4).split(",").map{str => {
      val strs = str.split(":")
      val time = strs(0).toInt
      val prob = strs(1).toDouble
      (time, prob)
    }}

    val generators = for (gid <- 0 until numFilesPerRound)
      yield {
        // Spaces the generators' start keys evenly across the positive Long range. The step is
        // Long.MaxValue / 50 = 184467440737095516, so the last key (gid 49) stays below
        // Long.MaxValue without overflow.
        val startkey = gid * (Long.MaxValue / numFilesPerRound)
        new ControllerableDataGenerator(startkey, probs, groomedTableSchema)
      }

    // Round i passes startBlockID i * 50, so block IDs never repeat across rounds and each rollup
    // sees only the newly added files in addition to earlier state.
    for (i <- 0 until n) {
      // blocks in range [i * numFilesPerRound, (i + 1) * numFilesPerRound)
      generateGroomedFiles(generators, i, groomedTableSchema, 0,
        i * numFilesPerRound, numFilesPerRound, new Path(groomedDir), numRowsInFile)

      println(s"Generated $numFilesPerRound groomed files with each containing $numRowsInFile rows ...")

      // The timer covers only the rollup, not file generation.
      val startTime = System.currentTimeMillis()
      roller.rollUp()
      val endTime = System.currentTimeMillis()

      println(s"Finished round $i of rollup for all shards in ${endTime - startTime} millisec .... ")
    }

    // The database is dropped before cleanUp and before the Spark context stops.
    EventContext.dropDatabase(dbname)
    println("dropped the database ...")
    EventContext.cleanUp()

    sc.stop()

  }
}
