/*
 * Generates random rows for a table's schema, loads them into an event table in two awaited
 * batches, then creates a table under the same name with a new six-column schema and loads that
 * the same way. Both loads build rows through getRowGeneratorIterator and generateRow, which draw
 * from one time-seeded Random and one shared ts counter. After the loads, a Spark EventSession
 * registers the table as a temp view and runs SQL over it. The fixed sleeps between stages
 * separate each load, the table creation and the queries.
 */
package com.ibm.event.example

import java.nio.charset.Charset

import scala.util.Random

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._

import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext

/**
 * Example that
 *
 * 1. inserts data into table1
 * 2. creates table2 with different schema
 * 3. inserts more data into table2
 * 4. runs queries over the loaded data
 */
object schemaChange_createTable {

  private val rand = Random
  // Seeding with the clock gives different data on each run, so row values are not reproducible
  // between runs.
  rand.setSeed(System.currentTimeMillis())

  // parameters for table1
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  // map of field name to value range (min, max)
  private val fieldRanges: Map[String, (Int, Int)] = Map(
    "year" -> (0, 10000),
    "month" -> (0, 100000),
    "day" -> (20, 51),
    "hour" -> (0, 301),
    "minute" -> (1000, 1750),
    "sensor_id" -> (6000, 9000),
    "ts" -> (0, 1000000))

  /**
   * Starts at 0, the lower bound of the month range. The counter is never reset, so the second
   * table's ts values continue after the first table's: with 2 batches of 100 rows, the first load
   * uses 0..199 and the second uses 200..399.
   */
  private var nextKey: Long = fieldRanges("month")._1

  /**
   * Unknown names get any Int, so values can be negative. For example, event_date in the second
   * table is not in fieldRanges.
   */
  private def getRandomLongValue(fieldName: String): Long = {
    fieldName match {

      case "timeInMillis" =>
        System.currentTimeMillis()

      case "sensor_id" =>
        // This case ignores the 6000..9000 entry in fieldRanges and yields only 0..99.
        rand.nextInt(numRowsInner)

      case _ =>
        val rangeOpt = fieldRanges.get(fieldName)
        if (rangeOpt.isDefined) {
          val range = rangeOpt.get
          (rand.nextInt(range._2 - range._1) + range._1).toLong
        } else {
          rand.nextInt().toLong
        }
    }
  }

  private def generateRow(schema: StructType): Row = {
    // Values are produced in schema field order, so Row.fromSeq lines them up with the columns.
    // Any type without a case throws and ends the whole batch build.
    val genValues = schema.fields.map(field =>
      (field.dataType: @unchecked) match {
        case BooleanType =>
          // Only nullable fields can get null, when nextInt() % 5 is 0, about one row in five. The
          // second table's day column is non-nullable, so it never gets null.
          if (field.nullable && rand.nextInt() % 5 == 0) null else rand.nextBoolean()

        case FloatType => rand.nextFloat()

        case DoubleType => rand.nextDouble()

        case IntegerType => getRandomLongValue(field.name).toInt

        case ShortType => rand.nextInt().toShort

        case ByteType => rand.nextInt().toByte

        case StringType =>
          // Each string has 0 to 9 alphanumeric characters; the empty string is possible.
          val bytes = rand.alphanumeric.take(rand.nextInt(10)).mkString("")
            .getBytes(Charset.forName("UTF-8"))
          new String(bytes)

        case LongType =>
          field.name match {
            case "ts" =>
              val key = nextKey
              nextKey = nextKey + 1
              key
            case x => getRandomLongValue(field.name)
          }

        case _ =>
          throw new Exception("unsupported field type for field " + field)
      })
    Row.fromSeq(genValues)
  }

  /**
   * The Range map is strict, so all numRowsPerBatch rows are generated before the iterator is
   * returned.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(i => generateRow(schema)).iterator
  }

  def main(args: Array[String]) {

    var eventContext: EventContext = null

    // *******************************************************************
    // First create EventContext, which is the handle to all Event related calls to
    // create, drop, load event tables as well as to insert data into event tables
    // *******************************************************************
    val databaseName = "TESTDB"

    println("Creating event context")

    {
      eventContext = EventContext.getEventContext(databaseName)
    }

    var table1 = eventContext.getTable("gosalesdw.sls_sales_fact")

    var k = 0

    for (j <- 1 to numBatches) {

      // Rows are generated from the table's own schema, so they match whatever columns the table
      // currently has.
      val future = eventContext.batchInsertAsync(table1, getRowGeneratorIterator(table1.schema).toIndexedSeq)
      import scala.concurrent._
      import scala.concurrent.duration._
      // Waiting with no timeout keeps the batches strictly sequential. A hung insert blocks the
      // program.
      val insertResult = Await.result(future, Duration.Inf)

      if (insertResult.failed()) {
        println(s"[InsertRunThread : ] Batch $j ingestion failed, insertResult = $insertResult")
      } else {
        println(s"[InsertRunThread : ] Batch $j ingestd successfully")
        k = k + 1
      }
    }

    // Only successful batches count. For example, one failed batch out of two reports 100 events,
    // not 200.
    val total = k * numRowsPerBatch

    println(s"[InsertRunThread : ] Inserted $total events")

    Thread.sleep(5000)

    println("Reopen database")
    
    {
      eventContext = EventContext.getEventContext(databaseName)
    }

    //
    // create second table with different schema
    //

    println("Creating second table")

    // The name is the same as the table loaded above, but the columns differ. month becomes a
    // string, day becomes a boolean, and event_date is added.
    val tableSchema2 = TableSchema(
      "gosalesdw.sls_sales_fact",
      new StructType(Array(StructField("year", IntegerType, false),
        StructField("month", StringType, false),
        StructField("day", BooleanType, false),
        StructField("hour", IntegerType, false),
        StructField("ts", LongType, false),
        StructField("event_date", LongType, false))),
      Seq("year"),
      Seq("year", "month", "day"))

    println(tableSchema2)

    // create the table
    {
      // A defined Option carries the error. An empty one means the table was created.
      val tableOpt = eventContext.createTable(tableSchema2)

      if (tableOpt.isDefined) {
        val error = tableOpt.get
        println(s"table creation ${tableSchema2.tableName} failed: $error")
      } else {
        println(s"table created ${tableSchema2.tableName}")
      }
    }

    Thread.sleep(10000)

    println("load the second table")

   // The table is fetched again so that table2.schema reflects the newly created columns.
   var table2 = eventContext.getTable("gosalesdw.sls_sales_fact")

    // Resetting k keeps the second load's total from including the first load's successful
    // batches.
    k = 0

    for (j <- 1 to numBatches) {

      val future = eventContext.batchInsertAsync(table2, getRowGeneratorIterator(table2.schema).toIndexedSeq)
      import scala.concurrent._
      import scala.concurrent.duration._
      val insertResult = Await.result(future, Duration.Inf)
      if (insertResult.failed()) {
        println(s"[InsertRunThread : ] Batch $j ingestion failed, insertResult = $insertResult")
      } else {
        println(s"[InsertRunThread : ] Batch $j ingestd successfully")
        k = k + 1
      }
    }

    val total2 = k * numRowsPerBatch

    println(s"[InsertRunThread : ] Inserted $total2 events")

    Thread.sleep(5000)

    println("analytics on both tables with same query")

    Thread.sleep(10000)
    // *******************************************************************
    // Then create Spark Session and register Event relation
    // *******************************************************************

    try {
      // SPARK_MASTER overrides the master when it is set; otherwise Spark runs locally on all
      // cores.
      val spark = SparkSession.builder()
        .master(Option(System.getenv("SPARK_MASTER"))
          .getOrElse("local[*]"))
        .appName("schemaChange_createTable")
        .getOrCreate()

      val sqlContext = new EventSession(spark.sparkContext, databaseName)
      sqlContext.openDatabase
      sqlContext.setQueryReadOption("shadow_tables_ignore_write")

      val schema = sqlContext.loadEventTable("gosalesdw.sls_sales_fact")
      // The view is registered under the dotted table name so the SQL below can use it unchanged.
      schema.createOrReplaceTempView("gosalesdw.sls_sales_fact")

      // *******************************************************************
      // Then run SQL queries against the loaded table
      // *******************************************************************

      println(s"\nSimple query without predicate:")
      {
        val oltpDf = sqlContext.sql("select * from gosalesdw.sls_sales_fact limit 200")
        println(oltpDf.show(10))

        // collect pulls up to 200 rows to the driver, and the loop prints only the first column of
        // each row.
        oltpDf.collect().foreach { row =>
          val firstColumn = row(0)
          println(s"$firstColumn")
        }
      }

      println(s"\nSimple query with predicate:")
      {
        val oltpDf = sqlContext.sql("select * from gosalesdw.sls_sales_fact")
      }

      println(s"\nSimple query to access new event_date column in new analytics queries:")
      {
        val oltpDf = sqlContext.sql("select ts,event_date from gosalesdw.sls_sales_fact")
      }

    } catch {
      // Exiting here skips EventContext.cleanUp, so cleanup runs only when the queries succeed.
      case e: Exception => println("Exception occurred while reading data. \n")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }

    Thread.sleep(5000)

    // *******************************************************************
    // At last clean up and shutdown program
    // *******************************************************************

    EventContext.cleanUp()

    Thread.sleep(5000)

    println("Done")

  }
}
