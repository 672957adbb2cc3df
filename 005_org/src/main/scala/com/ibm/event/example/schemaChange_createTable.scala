/*
 * Inserts randomly generated rows into an existing table, creates a second table with a different
 * schema, inserts into that table, then queries it through Spark and drops both tables. Rows are
 * built per column from the Spark schema that each table reports, so the same generator serves
 * both tables. The mutable key counter is shared across every batch of both tables and is never
 * reset. Steps run strictly in sequence: each insert is awaited and fixed sleeps separate the
 * phases.
 */
package com.ibm.event.example

import java.nio.charset.Charset

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Random

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext
import com.ibm.event.catalog.{ResolvedTableSchema, TableSchema}

object schemaChange_createTable {

  private val rand = Random
  // Seeding from the clock makes every run produce different data.
  rand.setSeed(System.currentTimeMillis())
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  /**
   * Ranges are half-open (lower inclusive, upper exclusive): c9_integer (20, 51) yields 20 to 50.
   */
  private val fieldRanges = Map[String, (Int, Int)](
    "c2_integer" -> (0, 10000),
    "c4_decimal_9_4" -> (0, 100000),
    "c9_integer" -> (20, 51),
    "c16_smallint" -> (0, 301),
    "c6_timestamp" -> (1000, 1750),
    "c3_timestamp" -> (6000, 9000),
    "c5_decimal_15_2" -> (0, 1000000))

  /**
   * c1_bigint returns the current time and c2_integer yields 0 to 99 from numRowsInner, ignoring
   * its own range entry. Any other name without a range gets any Int, including negatives.
   */
  private def getRandomLongValue(fieldName: String): Long = {
    if (fieldName == "c1_bigint") {
      System.currentTimeMillis()
    } else if (fieldName == "c2_integer") {
      rand.nextInt(numRowsInner).toLong
    } else {
      val range = fieldRanges.get(fieldName)
      if (range.isDefined) {
        (rand.nextInt(range.get._2 - range.get._1) + range.get._1).toLong
      } else rand.nextInt().toLong
    }
  }

  /**
   * Starts at the lower bound of the c2_integer range, 0, and rises by one for each generated
   * c1_bigint value.
   */
  private var nextKey = fieldRanges("c2_integer")._1.toLong

  /**
   * Values are produced in schema field order, so the Row lines up with the table columns.
   * IntegerType values are drawn as Long and narrowed with toInt. Any type not matched here
   * throws, which aborts the batch being built.
   */
  private def generateRow(schema: StructType): Row = {
    val values: Array[Any] = schema.fields.map(field => {
      field match {
        case StructField(name, dataType, nullable, metadata) =>
          dataType match {
            case IntegerType => getRandomLongValue(name).toInt
            case ByteType => rand.nextInt().toByte
            case FloatType => rand.nextFloat()
            case ShortType => rand.nextInt().toShort
            case DoubleType => rand.nextDouble()
            case BooleanType =>
              // nextInt() % 5 ranges from -4 to 4, and only 0 gives null, so roughly one nullable
              // Boolean in five is null.
              if (nullable && (rand.nextInt() % 5) == 0) null else rand.nextBoolean()
            // In TBL2a, c5_decimal_15_2 falls here and takes its range, giving 0 to 999999.
            // TBL2aC16_smallint has no range and so gets any Int widened to Long.
            case LongType =>
              if (name == "c1_bigint") {
                val key = nextKey
                nextKey += 1
                key
              } else {
                getRandomLongValue(name)
              }
            case StringType =>
              // The string is 0 to 9 alphanumeric characters. The UTF-8 round trip leaves the text
              // unchanged.
              new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("UTF-8")))
            case _ => throw new Exception("Column has unknown datatype: " + field)
          }
        case null => throw new Exception("Column has unknown datatype: " + field)
      }
    })
    Row.fromSeq(values)
  }

  /**
   * Mapping over the Range builds all rows eagerly before the iterator is returned.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {
    val cName: String = "CONNECTOR1a"
    var context: EventContext = null
    println(">> Get or create event context")
    context = EventContext.getEventContext(cName)

    var idxTab1aTable: ResolvedTableSchema = context.getTable("TBL1a")

    var nbatch = 0
    for (i <- 1 to numBatches) {
      val batchSeq = getRowGeneratorIterator(idxTab1aTable.schema)
      // Each batch is awaited with no timeout before the next one is generated.
      val result = Await.result(context.batchInsertAsync(idxTab1aTable, batchSeq.toIndexedSeq), Duration.Inf)
      if (result.failed()) {
        println(s">> run batch insert#$i on TBL1a: failure, failure message is: $result")
      } else {
        println(s">> run batch insert#$i on TBL1a: success")
        nbatch += 1
      }
    }
    // Counts only successful batches: one success out of two gives 100.
    var numRows: Int = nbatch * numRowsPerBatch
    println(s">> batch inserted $numRows rows into TBL1a for pre-altered schema.")

    // wait 5 seconds
    Thread.sleep(5 * 1000)

    println(">> CreateTable ...")

    context = EventContext.getEventContext(cName)
    println(">> after retrieving event context")

    // table schema with added column c5_decimal_15_2
    val schemaEx: StructType =
      StructType(
        Array(
          StructField("TBL2aC1_bigint", IntegerType, false),
          StructField("TBL2aC2_integer", StringType, false),
          StructField("TBL2aC3_timestamp", BooleanType, false),
          StructField("TBL2aC9_integer", IntegerType, false),
          StructField("TBL2aC16_smallint", LongType, false),
          StructField("c5_decimal_15_2", LongType, false) // <-- new non-nullable column in schema
        )
      )
    val schema = TableSchema("TBL2a", schemaEx,
      Seq("c5_decimal_15_2"), Seq("c5_decimal_15_2", "TBL2aC1_bigint", "TBL2aC9_integer"))
    println(schema)

    // An empty Option means success, and a defined one carries the failure that is printed.
    val tabOption = context.createTable(schema)
    try {
      if (tabOption.isDefined) {
        println(s">> create table ${schema.tableName} failed: ${tabOption.get}")
      } else {
        println(s">> create table ${schema.tableName} succeeded")
      }
    } catch {
      case e: Exception => throw e
    }

    // wait 5 seconds
    Thread.sleep(5 * 1000)

    println(">> Running batch inserts ...")

    // The variable is reused, so the batches below are generated from the new table's schema.
    idxTab1aTable = context.getTable("TBL2a")

    nbatch = 0
    for (i <- 1 to numBatches) {
      val batchSeq = getRowGeneratorIterator(idxTab1aTable.schema)
      val result = Await.result(context.batchInsertAsync(idxTab1aTable, batchSeq.toIndexedSeq), Duration.Inf)
      if (result.failed()) {
        println(s">> run batch insert#$i on TBL2a: failure, failure message is: $result")
      } else {
        println(s">> run batch insert#$i on TBL2a: success")
        nbatch += 1
      }
    }
    numRows = nbatch * numRowsPerBatch
    println(s">> batch inserted $numRows rows into TBL2a for evolved schema")

    // wait 5 seconds
    Thread.sleep(5 * 1000)
    println(">> Done with batch inserts.")

    try {
      // Uses SPARK_MASTER_URL when set and otherwise runs locally with two threads.
      val spark = SparkSession.builder()
        .master(Option(System.getenv("SPARK_MASTER_URL")).getOrElse("local[2]"))
        .appName("EventStoreScalaExample")
        .getOrCreate()

      val session = new EventSession(spark.sparkContext, cName)
      session.openDatabase()

      // set query options
      session.setQueryReadOption("nosnapshot")

      // load table and run some queries via spark
      session.loadEventTable("TBL2a").createOrReplaceTempView("TBL2a")

      println("TESTDB")
      val numEventsInteger = 200
      val query = "select TBL2aC1_bigint, TBL2aC2_integer, TBL2aC3_timestamp, c5_decimal_15_2, TBL2aC9_integer, TBL2aC16_smallint from TBL2a order by TBL2aC1_bigint DESC limit 200"

      val df = session.sql(query)
      println(df.show(10))

      // print the first column of every row
      for (row <- df.collect()) {
        println(s"TBL2aC5_decimal_15_2 = ${row(0)}")
      }

      /* drop tables */
      println("STREAMING")
      session.sql("DROP TABLE TBL2a")
      println("rc2")
      session.sql("DROP TABLE TBL1a")
    } catch {
      // Any failure in the query or drop steps exits with status 1, so the cleanup below does not
      // run.
      case e: Exception =>
        println("!! spark connectivity attempts fail, msg: ")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }

    Thread.sleep(5 * 1000)

    // Runs only after the Spark work has finished or the process has already exited.
    EventContext.cleanUp()
    Thread.sleep(5 * 1000)

    println(">> Finished with event context schema change (creattable) example.")
  }
}
