/*
 * Generates random rows for an event table, inserts them in batches through EventContext, then
 * alternates Spark queries through EventSession with runs of external commands whose output goes
 * to files, pausing between steps. All table names, SQL, messages and command lines come from
 * string tables that unpack builds when the object is initialized. Each stage depends on the one
 * before, and a failed query stage exits the process with status 1.
 */
package com.ibm.event.example

import java.io.File

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.language.postfixOps
import scala.sys.process._

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext

object schemaChange_dropThenQuery {

  // Each masked char is XORed with (seed ^ keys(i % 7))
  private def unmask(segment: String, seed: Int, keys: Array[Int]): String = {
    val chars = segment.toCharArray
    for (i <- chars.indices) {
      chars(i) = (chars(i) ^ (seed ^ keys(i % 7))).toChar
    }
    new String(chars).intern()
  }

  // The first segment has the given length, every later one is preceded by a char holding its length
  private def unpack(blob: String, firstLength: Int, seed: Int, keys: Array[Int]): Array[String] = {
    val out = ArrayBuffer[String]()
    var length = firstLength
    // Starting at -1 lets the increment at the loop top skip each length char. Trace with
    // firstLength 3 on "abc" + char 2 + "de": read "abc", pos becomes 3, length 2, pos 4, read
    // "de", pos 6 reaches the end.
    var pos = -1
    var done = false
    while (!done) {
      pos += 1
      out += unmask(blob.substring(pos, pos + length), seed, keys)
      pos += length
      if (pos < blob.length) {
        length = blob.charAt(pos)
      } else {
        done = true
      }
    }
    out.toArray
  }

  private val mainKeys = Array(124, 107, 16, 62, 120, 44, 73)
  /**
   * These tables must be defined above fieldRanges and nextKey, because the object's fields are
   * initialized in source order.
   */
  private val text: Array[String] =
    unpack("", 63, 107, mainKeys) ++ unpack("", 9, 123, mainKeys)

  private val rowText: Array[String] =
    unpack("", 43, 127, Array(66, 47, 95, 102, 13, 25, 18))

  private val batchKeys = Array(66, 17, 19, 37, 30, 13, 27)
  private val batchText: Array[String] =
    unpack("", 9, 1, batchKeys) ++ unpack("", 7, 117, batchKeys)

  private val rand = scala.util.Random
  rand.setSeed(System.currentTimeMillis())
  private val numRowsInner = 100

  private val numBatches = 2
  private val numRowsPerBatch = 100

  private val fieldRanges = Map[String, (Int, Int)](
    text(7) -> (0, 10000),
    text(10) -> (0, 100000),
    text(30) -> (20, 51),
    text(9) -> (0, 301),
    text(15) -> (1000, 1750),
    text(36) -> (6000, 9000),
    text(20) -> (0, 1000000)
  )

  /**
   * Keys start at the lower bound of one fieldRanges entry. The map lookup throws
   * NoSuchElementException if that name has no entry.
   */
  private var nextKey: Long = fieldRanges(text(27))._1.toLong

  /**
   * A mapped range (lo, hi) yields lo to hi-1, so (20, 51) gives 20..50. nextInt throws when hi <=
   * lo. Names with neither a special case nor a range get any Int value, including negative ones.
   */
  private def getRandomLongValue(fname: String): Long = {
    fname match {
      case name if name == text(37) => return System.currentTimeMillis()
      case name if name == text(27) => return rand.nextInt(numRowsInner).toLong
      case _ =>
        val range = fieldRanges.get(fname)
        if (range.isDefined) {
          return((rand.nextInt(range.get._2 - range.get._1) + range.get._1).toLong)
        }
    }
    rand.nextInt().toLong
  }

  private def generateRow(schema: StructType): Row = {
    val os: Array[Any] = schema.fields.map {
      case e if e.dataType == IntegerType =>
        val longValue: Long = getRandomLongValue(e.name)
        // Narrowing to Int keeps only the low 32 bits, so a millisecond timestamp wraps.
        longValue.toInt
      case e if e.dataType == ShortType => rand.nextInt().toShort
      case e if e.dataType == ByteType => rand.nextInt().toByte
      case e if e.dataType == LongType =>
        e.name match {
          // This column gets sequential keys. nextKey persists across batches, so keys do not
          // repeat within one run.
          case name if name == rowText(1) =>
            val key = nextKey
            nextKey = nextKey + 1
            key
          case _ =>
            getRandomLongValue(e.name)
        }
      case e if e.dataType == DoubleType => rand.nextDouble()
      case e if e.dataType == FloatType => rand.nextFloat()
      case e if e.dataType == BooleanType =>
        // Negative multiples of 5 also leave remainder 0, so about one nullable value in five
        // becomes null.
        if (e.nullable && ((rand.nextInt() % 5) == 0)) {
          null
        } else {
          rand.nextBoolean()
        }
      case e if e.dataType == StringType =>
        // Builds 0 to 9 alphanumeric characters and encodes them with the named charset. new
        // String then decodes them with the platform default.
        val bytes = rand.alphanumeric.take(rand.nextInt(10)).mkString("")
          .getBytes(java.nio.charset.Charset.forName(rowText(2)))
        new String(bytes)
      // Any column type not matched above aborts row generation.
      case e => throw new Exception(rowText(0) + e)
    }
    Row.fromSeq(os)
  }

  /**
   * Mapping over a Range builds all 100 rows eagerly, so the iterator only walks rows that already
   * exist.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {

    var context: EventContext = null
    val tenantID = text(4)

    println(text(1))
    context = EventContext.getEventContext(tenantID)
    val table1Name = text(17)
    var idxTab1aTable = context.getTable(table1Name)
    var nbatch = 0
    for ( batchid <- 1 to numBatches) {
      val rows = getRowGeneratorIterator(idxTab1aTable.schema)
      val insefut = context.batchInsertAsync(idxTab1aTable, rows.toIndexedSeq)
      // The wait blocks until the insert finishes. A failed batch is reported but not counted in
      // nbatch.
      val result = Await.result(insefut, Duration.Inf)
      if (result.failed()) {
        println(StringContext(batchText(2), batchText(0), "").s(batchid, result))
      }
      else {
        println(StringContext(batchText(3), batchText(1)).s(batchid))
        nbatch += 1
      }
    }
    // One failed batch out of two gives 100 expected rows.
    val nrowsExpected = nbatch*numRowsPerBatch
    println(StringContext(text(34), text(12)).s(nrowsExpected))

    // sleep 5 sec and then trigger query
    Thread.sleep(5000)
    println(text(19))
    try {
      // The master URL comes from an environment variable when it is set, otherwise from a fixed
      // fallback.
      val spark: SparkSession = SparkSession.builder()
        .master(Option(System.getenv(text(28))).getOrElse(unmask("", 15, Array(116, 74, 6, 27, 97, 37, 27))))
        .appName(text(21))
        .getOrCreate()
      val eventSession = new EventSession(spark.sparkContext, tenantID)
      eventSession.openDatabase()
      eventSession.setQueryReadOption(text(23))
      val dataFrameR = eventSession.loadEventTable(text(5))
      dataFrameR.createOrReplaceTempView(text(5))
      println(text(38))
      val queryBound = 200
      val querystring = text(25)
      val resultDF = eventSession.sql(querystring)
      println(resultDF.show(10))
      val nrows = resultDF.collect().iterator
      while(nrows.hasNext) {
        // Only the first column of each collected row is printed.
        val nrow = nrows.next().apply(0)
        println(StringContext(text(22), "").s(nrow))
      }
    }
    catch {
      // On any exception the process prints the message and exits, so the later scripts never run.
      case e: Exception => {
        println(text(14))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }
    // sleep another 5 sec and then run the first external script
    Thread.sleep(5000)
    println(text(29))
    // #> sends the command's standard output to the file. ! blocks until the command ends, and its
    // exit code is discarded.
    text(3) #> new File(text(26)) !

    // sleep another 60 sec and then query again
    Thread.sleep(60000)
    println(text(11))
    try {
      // getOrCreate returns an existing session if one is still active rather than building a new
      // one.
      val spark: SparkSession = SparkSession.builder()
        .master(Option(System.getenv(text(16))).getOrElse(unmask("", 70, Array(30, 97, 28, 33, 92, 45, 5))))
        .appName(text(31))
        .getOrCreate()
      val eventSession = new EventSession(spark.sparkContext, tenantID)
      eventSession.openDatabase()
      eventSession.setQueryReadOption(text(18))
      val dataFrameR = eventSession.loadEventTable(text(5))
      dataFrameR.createOrReplaceTempView(text(5))

      println(text(8))
      val querystring = text(35)
      val resultDF = eventSession.sql(querystring)
      println(text(0))
      eventSession.sql(text(32))
    }
    catch {
      case e: Exception => {
        println(text(6))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }

    // sleep 5 sec and then run the second external script
    Thread.sleep(5000)
    println(text(2))
    text(33) #> new File(text(24)) !

    // sleep 60 sec
    Thread.sleep(60000)
    // Runs only after both scripts and both query stages have finished.
    EventContext.cleanUp()
    Thread.sleep(5000)
    println(text(13))
  }
}
