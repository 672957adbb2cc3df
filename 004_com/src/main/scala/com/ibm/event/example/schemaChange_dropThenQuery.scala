/*
 * Runs a scripted schema-change check against an Event Store table. Two batches of random rows are
 * written through EventContext. The table is then read back with Spark SQL, an external shell
 * command is run, and the table is queried again in a fresh EventSession. A second command runs
 * after that, and the context is cleaned up. Each fixed string is rebuilt at startup by
 * decodeSegments, and the generators share one Random and the nextKey counter.
 */
package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.util.Random
import scala.concurrent._
import scala.concurrent.duration._
import scala.sys.process._

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext

object schemaChange_dropThenQuery {

  // xor-decodes a string with the seed and a 7-entry key
  private def decodeString(s: String, seed: Int, key: Array[Int]): String = {
    val cs = s.toCharArray
    for (j <- cs.indices) {
      // Each char is XORed with seed ^ key(j % 7), so calling it twice with the same seed and key
      // restores the input. For example, 'A' (65) with seed 75 and key(0) = 127 becomes 65 ^ (75 ^
      // 127) = 65 ^ 52 = 117.
      cs(j) = (cs(j) ^ (seed ^ key(j % 7))).toChar
    }
    new String(cs).intern
  }

  // splits the blob into segments (the first of the given length, each later one
  // preceded by its length character) and decodes each segment
  private def decodeSegments(blob: String, firstLength: Int, seed: Int, key: Array[Int]): Array[String] = {
    val decoded = scala.collection.mutable.ArrayBuffer[String]()
    var pos = 0
    var len = firstLength
    var done = false
    while (!done) {
      decoded += decodeString(blob.substring(pos, pos + len), seed, key)
      pos += len
      if (pos < blob.length) {
        // The length of the next segment is read from the char value itself. A length that runs
        // past the blob end makes substring throw.
        len = blob.charAt(pos)
        pos += 1
      } else {
        done = true
      }
    }
    decoded.toArray
  }

  private val queryKey = Array(127, 97, 117, 107, 103, 99, 27)
  private val queryStrings: Array[String] =
    decodeSegments("", 25, 75, queryKey) ++ decodeSegments("", 12, 62, queryKey)

  private val messageKey = Array(91, 50, 84, 47, 54, 6, 125)
  private val messageStrings: Array[String] =
    decodeSegments("", 9, 97, messageKey) ++ decodeSegments("", 27, 15, messageKey)

  private val lookupStrings: Array[String] =
    decodeSegments("", 4, 97, Array(93, 70, 102, 42, 14, 22, 3))

  private val defaultMasterUrl = decodeString("", 94, Array(50, 7, 88, 52, 81, 21, 56))

  private val defaultMasterUrlAlt = decodeString("", 67, Array(84, 91, 46, 9, 14, 89, 2))

  private val rand = Random
  rand.setSeed(System.currentTimeMillis)

  private val numRowsInner = 100

  private val numBatches = 2
  private val numRowsPerBatch = 100

  // range for some fields
  private val fieldRanges: Map[String, (Int, Int)] = Map(
    queryStrings(25) -> (0, 10000),
    queryStrings(38) -> (0, 100000),
    queryStrings(8) -> (20, 51),
    queryStrings(18) -> (0, 300+1),
    queryStrings(12) -> (1000, 1750),
    queryStrings(27) -> (6000, 9000),
    queryStrings(19) -> (0, 1000000)
  )

  // next key value - start from range min
  private var nextKey: Long = fieldRanges(queryStrings(38))._1

  /**
   * Three name checks decide the value in order: the current clock, then 0 to numRowsInner - 1,
   * then a fieldRanges lookup, with any 32-bit int as the fallback.
   */
  private def getRandomLongValue(fieldName: String): Long = {
    if (fieldName == queryStrings(3)) { // current system time
      System.currentTimeMillis()
    } else if (fieldName == queryStrings(2)) {
      rand.nextInt(numRowsInner).toLong
    } else {
      fieldRanges.get(fieldName) match {
        // The upper bound is exclusive, which is why 300+1 appears above. The (20, 51) range
        // yields 20 to 50.
        case Some((min, max)) => (rand.nextInt(max-min) + min).toLong
        case None => rand.nextInt().toLong // +/- values
      }
    }
  }

  // Generate single row
  private def generateRow(schema: StructType): Row = {
    val fields = schema.fields
    val values = fields.map(field =>
      field.dataType match {
        // The Long is truncated to Int, so a range wider than Int would wrap.
        case IntegerType => getRandomLongValue(field.name).toInt
        case ByteType => rand.nextInt().toByte
        case FloatType => rand.nextFloat()
        case ShortType => rand.nextInt().toShort
        case DoubleType => rand.nextDouble
        case BooleanType =>
          // Only nullable columns get nulls, about one in five rows, since nextInt() % 5 is 0 for
          // negatives too.
          if (field.nullable && ((rand.nextInt() % 5) == 0)) null else rand.nextBoolean()
        case LongType =>
          // This column takes consecutive values from nextKey rather than random ones. Because
          // nextKey lives on the object, the second batch continues where the first stopped and
          // keys stay unique across batches.
          if (field.name == lookupStrings(0)) {
            val retval = nextKey
            nextKey = nextKey + 1
            retval
          } else {
            getRandomLongValue(field.name)
          }
        case StringType => // generate random alpha-numeric string
          val utf8String = rand.alphanumeric.take(rand.nextInt(10)).mkString("")
          val bytes = utf8String.getBytes(Charset.forName(lookupStrings(2)))
          // The string is between 0 and 9 chars long. It is encoded with the named charset and
          // decoded with the platform default, which leaves alphanumerics unchanged.
          new String(bytes)
        // Any column type not matched above aborts row generation, and with it the whole run.
        case x => throw new Exception(lookupStrings(1) + field)
      }
    )
    Row.fromSeq(values)
  }

  // get a row generator iterator
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {

    val tenantId = queryStrings(31)
    println(queryStrings(14))

    val eventContext = EventContext.getEventContext(tenantId)

    // generate data and write it to the table
    val idxTab1aTable = eventContext.getTable(queryStrings(34))

    var nbatch = 0
    for (n <- 1 to numBatches) {
      val iterator: Iterator[Row] = getRowGeneratorIterator(idxTab1aTable.schema)
      val resultFuture = eventContext.batchInsertAsync(idxTab1aTable, iterator.toIndexedSeq)

      // blocking call to wait for insert result
      val insertResult = Await.result(resultFuture, Duration.Inf)
      if (!insertResult.failed()) {
        println(s"${messageStrings(3)}$n${messageStrings(2)}")
        nbatch += 1
      } else {
        println(s"${messageStrings(1)}$n${messageStrings(0)}$insertResult")
      }
    }
    // Only successful batches count: if one of two fails, 1 * 100 = 100 rows are reported.
    val nrows = nbatch*numRowsPerBatch
    println(s"${queryStrings(26)}$nrows${queryStrings(13)}")

    Thread.sleep(5000)

    println(queryStrings(6))

    Thread.sleep(10000)

    try {
      // create spark session
      val spark = SparkSession.builder()
        .master(Option(System.getenv(queryStrings(21))).getOrElse(defaultMasterUrl))
        .appName(queryStrings(33))
        .getOrCreate()
      val eventSession = new EventSession(spark.sparkContext, tenantId)
      eventSession.openDatabase
      eventSession.setQueryReadOption(queryStrings(35))

      // create temp table
      eventSession.loadEventTable(queryStrings(23)).createOrReplaceTempView(queryStrings(23))

      // get spark to run the query, returns a Spark DataFrame
      println(queryStrings(24))
      val rowLimit = 200
      val df1 = eventSession.sql(queryStrings(0))
      println(df1.show(10))
      // collect pulls every result row to the driver and prints its first column.
      df1.collect().foreach(row => {
        val recordId = row(0)
        println(s"${queryStrings(37)}$recordId")
      })
    } catch {
      case e: Exception => {
        println(queryStrings(17))
        println(e.getMessage)
        println(e.getStackTrace)
        // A query failure ends the process with status 1, so the shell step never runs.
        sys.exit(1)
      }
    }

    Thread.sleep(5000)

    println(queryStrings(28))
    (queryStrings(20) #> new File(queryStrings(1))).!

    Thread.sleep(60000)

    println(queryStrings(15))
    try {
      // create spark session
      val spark = SparkSession.builder()
        .master(Option(System.getenv(queryStrings(36))).getOrElse(defaultMasterUrlAlt))
        .appName(queryStrings(29))
        .getOrCreate()
      val eventSession = new EventSession(spark.sparkContext, tenantId)
      eventSession.openDatabase
      eventSession.setQueryReadOption(queryStrings(7))

      // create temp table
      eventSession.loadEventTable(queryStrings(23)).createOrReplaceTempView(queryStrings(23))

      // get spark to run the query, returns a Spark DataFrame
      println(queryStrings(10))
      val df2 = eventSession.sql(queryStrings(22))

      println(queryStrings(16))
      // Errors raised while these statements are planned or run fall to the catch, which exits
      // with status 1.
      val df3 = eventSession.sql(queryStrings(11))
    } catch {
      case e: Exception => {
        println(queryStrings(4))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }

    Thread.sleep(5000)

    println(queryStrings(9))
    (queryStrings(30) #> new File(queryStrings(5))).!

    Thread.sleep(60000)

    // The context is released only after the last external command and its 60-second wait.
    EventContext.cleanUp

    Thread.sleep(5000)
    println(queryStrings(32))
  }
}
