/*
 * Sets up a table-driven test run: it runs an external command and waits, inserts batches of
 * random rows into an event table, and then reads and queries that table through Spark. At object
 * load, the text tables are rebuilt from masked strings by decodeStrings and unmask. generateRow
 * and getRandomLongValue then build rows field by field from a table's schema. A shared random
 * source and the nextKey counter carry state from one batch to the next. main runs the steps
 * strictly in order, pausing after each external command.
 */
package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.sys.process.stringToProcess
import scala.util.Random

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext

object schemaChange_dropInBeginning {
  // XORs each char with the key and a position-dependent mask
  private def unmask(data: String, key: Int, mask: Array[Int]): String = {
    val chars = data.toCharArray
    // The mask index cycles every seven characters, so position 8 uses mask(1); the mask array
    // therefore needs at least seven entries. XORing a second time with the same key restores the
    // input.
    for (j <- chars.indices) chars(j) = (chars(j) ^ (key ^ mask(j % 7))).toChar
    new String(chars).intern
  }

  // Each segment holds length-prefixed chunks; the first chunk's length is given separately
  private def decodeStrings(count: Int, segments: Seq[(String, Int, Int)], mask: Array[Int]): Array[String] = {
    // count must be at least the total number of chunks across all segments, or writing the next
    // chunk overruns the array.
    val decoded = new Array[String](count)
    var n = 0
    for ((data, firstLength, key) <- segments) {
      var pos = 0
      var length = firstLength
      var more = true
      while (more) {
        decoded(n) = unmask(data.substring(pos, pos + length), key, mask)
        n += 1
        pos += length
        if (pos < data.length) {
          // Each later chunk's length is the code of a single char, so it can be 0 to 65535.
          length = data.charAt(pos)
          pos += 1
        } else more = false
      }
    }
    decoded
  }

  private final val programStrings: Array[String] = decodeStrings(34,
    Seq(("", 98, 64), ("", 9, 20)), Array(19, 16, 102, 61, 57, 65, 9))

  private final val charsetAndErrorStrings: Array[String] = decodeStrings(3,
    Seq(("", 5, 126)), Array(54, 115, 77, 38, 23, 111, 23))

  private final val defaultMasterUrl: String = unmask("", 103, Array(86, 114, 5, 5, 43, 109, 78))

  private final val batchMessageStrings: Array[String] = decodeStrings(4,
    Seq(("", 9, 126), ("", 27, 104)), Array(94, 8, 31, 46, 126, 12, 121))

  private final val rand = Random
  // A time-based seed makes each run produce different rows.
  rand.setSeed(System.currentTimeMillis())

  private final val numRowsInner = 100

  private final val numBatches = 2
  private final val numRowsPerBatch = 100
  /**
   * Ranges are half-open: (20, 51) yields 20 through 50, because the generator draws nextInt(high
   * - low) and adds low.
   */
  private final val fieldRanges: Map[String, (Int, Int)] = Map[String, (Int, Int)](
    programStrings(18) -> (0, 10000), programStrings(33) -> (0, 100000),
    programStrings(17) -> (20, 51), programStrings(21) -> (0, 301),
    programStrings(4) -> (1000, 1750), programStrings(24) -> (6000, 9000),
    programStrings(2) -> (0, 1000000)
  )

  def getRandomLongValue(fieldName: String): Long = {
    fieldName match {
      // Two names bypass the range map: one gets the current epoch milliseconds, and the other
      // gets a value from 0 to 99.
      case name if name == programStrings(32) =>
        System.currentTimeMillis()

      case name if name == programStrings(1) =>
        rand.nextInt(numRowsInner)

      case _ =>
        // either get field-specific value range from map fieldRanges
        // or, if field is not contained in map, return arbitrary random number
        val rangeOpt = fieldRanges.get(fieldName)
        if (rangeOpt.isDefined) {
          val fieldRange = rangeOpt.get
          (rand.nextInt(fieldRange._2 - fieldRange._1) + fieldRange._1).toLong
        } else rand.nextInt
    }
  }

  /**
   * Starts at the lower bound of that field's range; because it lives on the object, keys keep
   * increasing across batches instead of restarting.
   */
  private var nextKey: Long = fieldRanges(programStrings(1))._1

  def generateRow(inputSchema: StructType): Row = {
    val arr = inputSchema.fields.map(field => {
      val fieldName = field.name
      field.dataType match {
        case IntegerType => getRandomLongValue(fieldName).toInt
        case LongType =>
          fieldName match {
            case name if name == charsetAndErrorStrings(2) =>
              // unique, increasing key
              val oldKey = nextKey
              nextKey += 1
              oldKey

            case _ => getRandomLongValue(fieldName)
          }

        case StringType =>
          // The length is 0 to 9, so empty strings occur.
          val strval = rand.alphanumeric.take(rand.nextInt(10)).mkString("")
          new String(strval.getBytes(Charset.forName(charsetAndErrorStrings(0))))

        case BooleanType =>
          // nextInt can be negative, but % 5 == 0 still holds for about one draw in five.
          if (field.nullable && rand.nextInt % 5 == 0) null else rand.nextBoolean

        case ByteType => rand.nextInt.toByte
        case DoubleType => rand.nextDouble
        case FloatType => rand.nextFloat
        case ShortType => rand.nextInt.toShort

        // Any other column type stops generation, and the message includes the field.
        case _ => throw new Exception(charsetAndErrorStrings(1) + field)
      }
    })

    Row.fromSeq(arr)
  }

  def getRowGeneratorIterator(inputSchema: StructType): Iterator[Row] = {
    (for (_ <- 0 until numRowsPerBatch) yield generateRow(inputSchema)).iterator
  }

  def main(args: Array[String]) {

    val TEST_CATALOG_PATH = programStrings(23)

    println(programStrings(29))
    // run external command, output redirected to a file
    programStrings(3).#>(new File(programStrings(20))).!
    // Gives the command's effects a minute to settle before the inserts start.
    Thread.sleep(60 * 1000)
    println(programStrings(28))

    var ectx = EventContext.getEventContext(TEST_CATALOG_PATH)
    var tab1a = ectx.getTable(programStrings(22))

    var nbatch = 0
    for (i <- 1 to numBatches) {
      val insert = ectx.batchInsertAsync(tab1a,
        getRowGeneratorIterator(tab1a.schema).toIndexedSeq)
      // Waiting on each insert keeps the batches sequential.
      val result = Await.result(insert, Duration.Inf)

      if (result.failed()) {
        println(StringContext(batchMessageStrings(1), batchMessageStrings(0), "").s(i, result))

      } else {
        println(StringContext(batchMessageStrings(3), batchMessageStrings(2)).s(i))
        nbatch += 1
      }
    }
    // Counts only the batches that succeeded, at numRowsPerBatch rows each.
    val rowCount = nbatch * numRowsPerBatch
    println(StringContext(programStrings(25), programStrings(16)).s(rowCount))
    Thread.sleep(5000)

    println(programStrings(12))
    try {
      val spark = SparkSession.builder()
        .master(Option(System.getenv(programStrings(30))).getOrElse(defaultMasterUrl))
        .appName(programStrings(5)).getOrCreate()
      val ees = new EventSession(spark.sparkContext, TEST_CATALOG_PATH)
      ees.openDatabase()
      ees.setQueryReadOption(programStrings(6))

      val gen1 = ees.loadEventTable(programStrings(13))
      gen1.createOrReplaceTempView(programStrings(13))
      println(programStrings(19))

      val maxEvents = 200
      val query = programStrings(27)
      val queryResult = ees.sql(query)
      println(queryResult.show(10))
      // collect pulls every result row to the driver; only the first column is printed.
      for (resultRow <- queryResult.collect) {
        val result = resultRow(0)
        println(StringContext(programStrings(9), "").s(result))
      }

      println(programStrings(8))
      ees.sql(programStrings(0))
      println(programStrings(10))
      ees.sql(programStrings(11))

    } catch {
      // On any exception the program exits with status 1, which skips the second command and
      // EventContext.cleanUp below.
      case e: Exception =>
        println(programStrings(14))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }

    Thread.sleep(5000)
    println(programStrings(31))
    // A second external command follows, again with a one-minute wait, before the context is
    // cleaned up.
    programStrings(26).#>(new File(programStrings(7))).!
    Thread.sleep(60 * 1000)
    EventContext.cleanUp()
    Thread.sleep(5000)
    println(programStrings(15))
  }
}
