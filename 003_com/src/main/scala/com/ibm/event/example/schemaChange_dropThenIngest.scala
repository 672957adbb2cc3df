/*
 * Generates random rows that match a table's schema and inserts them into an Event Store table in
 * sequential async batches through an EventContext. It then queries a table through Spark's
 * EventSession, prints the results, and runs an external command with its output redirected to a
 * file. After a pause it repeats the insert and query against a second table, then calls cleanUp.
 * The seeded rand and the nextKey counter are shared by every generated row in the run.
 */
package com.ibm.event.example

import scala.util.Random
import sys.process._
import java.io.File
import java.nio.charset.Charset

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._
import com.ibm.event.oltp.EventContext

import scala.concurrent._
import ExecutionContext.Implicits.global
import scala.concurrent.duration._

object schemaChange_dropThenIngest {

  private val strings = Array("")

  /**
   * The scala.util.Random object is seeded with the current time, so each run produces different
   * values.
   */
  private val rand = Random
  rand.setSeed(System.currentTimeMillis)
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  /**
   * Each entry maps a field name to a (lower, upper) pair that getRandomLongValue treats as
   * half-open. For example, (20, 51) yields values 20 through 50.
   */
  private val fieldRanges = Map(
    strings(5) -> (0, 10000),
    strings(17) -> (0, 100000),
    strings(28) -> (20, 51),
    strings(36) -> (0, 301),
    strings(25) -> (1000, 1750),
    strings(29) -> (6000, 9000),
    strings(38) -> (0, 1000000)
  )

  /**
   * One named field gets the current time in milliseconds and another gets 0 to numRowsInner - 1.
   * Fields listed in fieldRanges get a value within their range, and any other field gets an
   * unbounded Int widened to Long.
   */
  private def getRandomLongValue(field: String): Long = (field match {
    case name if name == strings(21) => System.currentTimeMillis
    case name if name == strings(19) => rand.nextInt(numRowsInner)
    case default => {
      fieldRanges.get(default) match {
        case Some(range) => {
          val (lower, upper) = range
          // With the range (1000, 1750), nextInt(750) gives 0 to 749, and adding 1000 gives 1000
          // to 1749.
          rand.nextInt(upper - lower) + lower
        }
        case None => rand.nextInt
      }
    }
  }).asInstanceOf[Long]

  /**
   * Map apply requires the strings(19) key to be present in fieldRanges when the object
   * initialises. The counter starts at that range's lower bound.
   */
  private var nextKey: Long = fieldRanges(strings(19))._1

  // generate a random row for some commonly used data types
  private def generateRow(schema: StructType): Row = {
    val fieldStrings = Array("")
    val values = schema.fields.map(field => {
      val name = field.name
      field.dataType match {
        case IntegerType => getRandomLongValue(name).toInt
        // The LongType field whose name matches fieldStrings(0) takes sequential values from
        // nextKey. The counter is never reset, so these values keep increasing across batches and
        // across both tables.
        case LongType => if (name == fieldStrings(0)) {
          val res = nextKey
          nextKey += 1
          res
        } else {
          getRandomLongValue(name)
        }
        case ShortType => rand.nextInt.toShort
        case ByteType => rand.nextInt.toByte
        // A nullable boolean is null when nextInt is a multiple of 5, which is about one row in
        // five.
        case BooleanType => if (field.nullable && (rand.nextInt % 5 == 0)) {
          null
        } else {
          rand.nextBoolean
        }
        case FloatType => rand.nextFloat
        case DoubleType => rand.nextDouble
        case StringType => {
          // nextInt(10) gives a length of 0 to 9 alphanumeric characters. The text is encoded with
          // the named charset and decoded with the platform default.
          val bytes = rand.alphanumeric
            .take(rand.nextInt(10))
            .mkString("")
            .getBytes(Charset.forName(fieldStrings(1)))
          new String(bytes)
        }
        // Any other column type throws, so building that batch's rows fails before anything is
        // sent.
        case dtype => throw new Exception(fieldStrings(2) + field)
      }
    })
    Row.fromSeq(values)
  }

  // a convenience helper for generating batches of random rows
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] =
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator

  def main(args: Array[String]): Unit = {
    // connect to Event Store and get a handle to the first table
    println(strings(1))
    // This single context serves both tables and both insert phases.
    val context = EventContext.getEventContext(strings(3))
    var idxTab1aTable = context.getTable(strings(34))

    // insert batches of random rows
    var nbatch = 0
    (1 to numBatches).foreach { batch =>
      val batchStrings = Array("")
      val rows = getRowGeneratorIterator(idxTab1aTable.schema)
      // toIndexedSeq builds all numRowsPerBatch rows up front. Await with Duration.Inf blocks
      // until the batch finishes, so batches run one at a time.
      val future = context.batchInsertAsync(idxTab1aTable, rows.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)
      // Failed batches are printed but not counted. With 2 batches and 1 failure, nTotalRows is
      // 100.
      if (result.failed) {
        println(StringContext(batchStrings(2), batchStrings(3), "").s(batch, result))
      } else {
        println(StringContext(batchStrings(0), batchStrings(1)).s(batch))
        nbatch += 1
      }
    }
    var nTotalRows = nbatch * numRowsPerBatch
    println(StringContext(strings(15), strings(32)).s(nTotalRows))

    // read the table from Spark and print rows
    Thread.sleep(5000)
    println(strings(26))
    try {
      // The master URL comes from an environment variable, or an empty string if it is unset.
      val spark = SparkSession.builder
        .master(Option(System.getenv(strings(11))).getOrElse(""))
        .appName(strings(4))
        .getOrCreate()
      val sparkSession = new EventSession(spark.sparkContext, strings(3))
      sparkSession.openDatabase()
      // The read option is set before the table is loaded and registered as a temp view, so the
      // query uses it.
      sparkSession.setQueryReadOption(strings(31))
      sparkSession.loadEventTable(strings(35)).createOrReplaceTempView(strings(35))
      println(strings(12))
      val rowLimit = 200
      val query = sparkSession.sql(strings(24))
      println(query.show(10))
      // collect brings every result row to the driver, and only the first column of each row is
      // printed.
      query.collect.iterator.foreach(row => {
        println(StringContext(strings(33), "").s(row(0)))
      })
    } catch {
      // Any exception prints its details and exits with status 1, skipping all later steps.
      case e: Exception => {
        println(strings(14))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }
    Thread.sleep(5000)

    // run an external command with its output redirected to a file
    println(strings(13))
    // #> sends the command's standard output to the file, and ! runs the command and waits for it
    // to finish.
    strings(2) #> new File(strings(37)) !

    Thread.sleep(60000) // 60 seconds

    // switch to the second table
    println(strings(16))
    // The reassigned table also supplies the schema for the second phase's generated rows.
    idxTab1aTable = context.getTable(strings(35))

    // insert batches of random rows to the second table
    nbatch = 0
    (1 to numBatches).foreach { batch =>
      val batchStrings = Array("")
      val rows = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, rows.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)
      if (result.failed) {
        println(StringContext(batchStrings(1), batchStrings(2), "").s(batch, result))
      } else {
        println(StringContext(batchStrings(0), batchStrings(3)).s(batch))
        nbatch += 1
      }
    }
    nTotalRows = nbatch * numRowsPerBatch
    println(StringContext(strings(27), strings(0)).s(nTotalRows))

    // pause before issuing query
    Thread.sleep(5000)
    println(strings(10))
    Thread.sleep(10000)

    // read the table from Spark and print rows
    try {
      val spark = SparkSession.builder
        .master(Option(System.getenv(strings(30))).getOrElse(""))
        .appName(strings(40))
        .getOrCreate()
      val sparkSession = new EventSession(spark.sparkContext, strings(3))
      sparkSession.openDatabase()
      sparkSession.setQueryReadOption(strings(20))
      sparkSession.loadEventTable(strings(35)).createOrReplaceTempView(strings(35))
      println(strings(23))
      val rowLimit = 200
      val query = sparkSession.sql(strings(7))
      println(query.show(10))
      query.collect.iterator.foreach(row => {
        println(StringContext(strings(18), "").s(row(0)))
      })
    } catch {
      case e: Exception => {
        println(strings(22))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }
    Thread.sleep(5000)

    // run an external command with its output redirected to a file
    println(strings(8))
    strings(9) #> new File(strings(6)) !

    // pause and clean up
    Thread.sleep(60000) // 60 seconds
    // This runs only after the final query and command, once the context is no longer used.
    EventContext.cleanUp()
    Thread.sleep(5000)
    println(strings(39))
  }
}
