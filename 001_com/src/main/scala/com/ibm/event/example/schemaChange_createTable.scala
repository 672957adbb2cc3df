/*
 * Runs an end-to-end schema-versioning scenario against one event database. It inserts random rows
 * into the existing "Ads" table, creates a second table "indexedTab2" in the same database,
 * inserts into "Ads" again, and then queries "Ads" through Spark SQL. Rows come from generateRow,
 * which follows the table's schema and draws values from fieldRanges through getRandomLongValue.
 * The mutable nextKey counter gives consecutive "adId" values across both ingest rounds. main runs
 * the phases in a fixed order, waits for each batch insert to finish, sleeps between phases and
 * ends with EventContext.cleanUp.
 */
package com.ibm.event.example

import java.nio.charset.Charset

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Random

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._

import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext

/**
 * This file contains an end to end test for Schema Versioning (Create/Query Table)
 */
object schemaChange_createTable {

  private val rand = Random
  // Seeding the shared Random object with the current time makes every run produce different data.
  rand.setSeed(System.currentTimeMillis())

  // initialize variables for test
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100
  /**
   * Each range is half-open, because the generator draws nextInt(upper - lower) + lower; for
   * example, categoryId (20, 51) yields 20 to 50. The lower bound of "adId" also sets the starting
   * value of nextKey.
   */
  private val fieldRanges = Map[String, (Int, Int)]("storeId" -> (0, 10000),
    "adId" -> (0, 100000),
    "categoryId" -> (20, 51),
    "productName" -> (0, 301),
    "budget" -> (1000, 1750),
    "cost" -> (6000, 9000),
    "userId" -> (0, 1000000))

  /**
   * [for requestDataSimulation] returns a respective random long value based on the field
   * (uses default random values if field not specified)
   */
  private def getRandomLongValue(field: String): Long = {
    field match {
      case "timeShown" => return System.currentTimeMillis()
      // This random "adId" path is used only for non-Long "adId" fields, because generateRow gives
      // Long "adId" fields sequential keys and never calls this method for them.
      case "adId" => return rand.nextInt(numRowsInner).toLong
      case _ => ;
    }
    fieldRanges.get(field) match {
      case Some((lower, upper)) =>
        (rand.nextInt(upper - lower) + lower).toLong
      // Fields not listed in fieldRanges get any Int value, including negative ones.
      case None => rand.nextInt().toLong
    }
  }

  // initialize primary key generator
  private var nextKey: Long = fieldRanges("adId")._1

  /**
   * [for requestDataSimulation] returns a row of random data based on a given schema with specified field ranges
   */
  private def generateRow(schema: StructType): Row = {
    val fields = new Array[Any](schema.fields.length)
    var i = 0
    schema.fields.foreach(field => {
      fields(i) = {
        field.dataType match {
          // Integer fields reuse the long generator and are then narrowed; this is lossless
          // because every range bound is an Int.
          case IntegerType => getRandomLongValue(field.name).toInt
          case LongType =>
            // "adId" takes consecutive keys, other long fields get random values
            if (field.name == "adId") {
              val tmp = nextKey
              nextKey += 1
              tmp
            } else {
              getRandomLongValue(field.name)
            }
          // Each string has 0 to 9 random alphanumeric characters, so empty strings are possible.
          case StringType => new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("UTF-8")))
          // Narrowing a random Int to a Short or a Byte covers that type's full range.
          case ShortType => rand.nextInt().toShort
          case ByteType => rand.nextInt().toByte
          case DoubleType => rand.nextDouble()
          case FloatType => rand.nextFloat()
          case BooleanType =>
            // A nullable boolean field is null when nextInt() % 5 == 0, which is about one row in
            // five; a non-nullable one is never null.
            if (field.nullable && rand.nextInt() % 5 == 0) null
            else rand.nextBoolean()
          case _ =>
            // Any other column type, such as a timestamp, stops row generation with an exception.
            throw new Exception(s"unsupported type in requestDataSimulation: $field")
        }
      }
      i += 1
    })
    // Values keep schema order because i advances once per field.
    Row.fromSeq(fields)
  }

  /**
   * [for requestDataSimulation] returns an iterator over rows of randomly generated data based on given [[schema]]
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {
    var context: EventContext = null

    // FIRST INGEST
    val dbName = "schemaVersionChangeDB"
    println("--- STARTING INGEST ---")
    context = EventContext.getEventContext(dbName)

    var idxTab1aTable = context.getTable("Ads")

    // insert rows into table
    var nbatch = 0
    for(i <- 1 to numBatches) {
      // Builds 100 rows (numRowsPerBatch) from the table's current schema for each batch.
      val rowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, rowIterator.toIndexedSeq)
      // Blocks with no time limit until the batch finishes; a failed batch is only reported, and
      // the loop goes on.
      val result = Await.result(future, Duration.Inf)
      if (result.failed) {
        println(s"Batch #$i failed: $result")
      } else {
        println(s"Batch #$i rows successfully inserted")
        nbatch += 1
      }
    }

    // Counts only successful batches; if both batches succeed, this is 2 × 100 = 200.
    var totalRows = nbatch * numRowsPerBatch
    println(s"\n$totalRows rows inserted into Engine")

    Thread.sleep(5000)

    // CREATE ANOTHER TABLE ("indexedTab2") in the same database
    println("--- CREATING NEW TABLE ---")
    context = EventContext.getEventContext(dbName)

    // sharding column userId, primary key columns userId, categoryId and seqId
    println("Creating indexedTab2 table...")
    // Every column is non-nullable; rows are sharded by userId, and the primary key is made of
    // userId, categoryId and seqId.
    val idxTab2 = TableSchema("indexedTab2", StructType(Array(StructField("categoryId", IntegerType, false),
      StructField("productName", StringType, false),
      StructField("boolfield", BooleanType, false),
      StructField("duration", IntegerType, false),
      StructField("seqId", LongType, false),
      StructField("userId", LongType, false))),
      shardingColumns = Seq("userId"),
      pkColumns = Seq("userId", "categoryId", "seqId"))
    println(idxTab2)

    // The result is an Option; a defined value carries the error, and None means the table was
    // created.
    val res = context.createTable(idxTab2)
    if (res.isDefined) {
      println(s"Error while creating table ${idxTab2.tableName}\n: ${res.get}")
    } else {
      println(s"Table ${idxTab2.tableName} successfully created.")
    }

    Thread.sleep(10000)

    // RUN INGEST AGAIN
    println("--- RUNNING INGEST AGAIN ---")

    // index using the "Ads" table schema
    idxTab1aTable = context.getTable("Ads")

    // insert rows into table
    nbatch = 0
    // If "adId" is a Long column, nextKey carries on from the first round (for example from 200
    // after two full batches), so the new keys do not collide with the old ones.
    for(i <- 1 to numBatches) {
      val rowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, rowIterator.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)
      if (result.failed) {
        println(s"Batch #$i failed: $result")
      } else {
        println(s"Batch #$i rows successfully inserted")
        nbatch += 1
      }
    }

    totalRows = nbatch * numRowsPerBatch
    println(s"\n$totalRows rows inserted into Engine")

    Thread.sleep(5000)

    // RUN QUERIES

    println("--- STARTING TO RUN QUERIES ---")

    Thread.sleep(10000)

    try {
      // Uses the MASTER environment variable if it is set, and otherwise a local master with two
      // threads.
      val sparkSession = SparkSession.builder()
        .master(Option(System.getenv("MASTER")).getOrElse("local[2]"))
        .appName("schemaVersionTest")
        .getOrCreate()

      import org.apache.spark.sql.ibm.event.EventSession
      val blusparkSession = new EventSession(sparkSession.sparkContext, dbName)
      blusparkSession.openDatabase()
      // Sets the read option to "SnapshotNow" for the queries that follow.
      blusparkSession.setQueryReadOption("SnapshotNow")

      // table Ads
      val blutable = blusparkSession.loadEventTable("Ads")
      blutable.createOrReplaceTempView("Ads")

      // Query 1: Count
      println("--- Running Query 1 SELECT Count (*) from Ads ---")
      val expectedQ1Output = 200
      val resultsQ1 = blusparkSession.sql("SELECT Count (*) from Ads")
      println(resultsQ1.show(10))
      // collect brings all result rows to the driver; a count query returns a single row.
      val rows = resultsQ1.collect().iterator
      while (rows.hasNext) {
        val row = rows.next
        println(s"Row output: ${row(0)}")
      }

      // Query 2: Multiple aggregations
      println("--- Running Query 2 SELECT max(storeId) as storeIdMax, min(adId) as adIdMin, avg(categoryId) as categoryIdAvg from Ads ---")
      blusparkSession.sql("SELECT max(storeId) as storeIdMax, min(adId) as adIdMin, avg(categoryId) as categoryIdAvg from Ads").show(10)

      // Query 3: filter
      println("--- Running Query 3 SELECT * from Ads WHERE categoryId < 35 ---")
      blusparkSession.sql("SELECT * from Ads WHERE categoryId < 35").show(10)

    } catch {
      // Any exception in the query phase ends the process with status 1, before cleanUp runs.
      case e: Exception =>
        println("EXCEPTION: attempting to exit...")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }

    Thread.sleep(5000)

    // Runs only after the query phase has completed without an exception.
    EventContext.cleanUp()

    Thread.sleep(5000)

    println("--- END OF TEST ---")
  }
}
