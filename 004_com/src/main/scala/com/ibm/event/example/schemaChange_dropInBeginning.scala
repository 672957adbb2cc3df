/*
 * Fills an event table with random rows and then queries it through Spark. main shells out to an
 * external command, waits, opens an EventContext, and inserts numBatches batches built by
 * getRowGeneratorIterator and generateRow, blocking on each async insert. It then opens an
 * EventSession, runs SQL on the loaded table, runs a second external command and calls
 * EventContext.cleanUp. Row generation shares the seeded rand and the mutable nextKey counter.
 */
package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.sys.process._

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.{EventContext, InsertResult}

// scalastyle:off
object schemaChange_dropInBeginning {

  /**
   * Seeding with the current time gives different rows on each run.
   */
  private val rand = scala.util.Random
  rand.setSeed(System.currentTimeMillis())
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  /**
   * For a name in fieldRanges the result lies in [min, max), e.g. (20, 51) yields 20 to 50; an
   * unlisted name gets any Int. nextInt throws if max is not above min.
   */
  private def getRandomLongValue(name: String): Long = {
    name match {
      case "" =>
        System.currentTimeMillis()
      case "" =>
        rand.nextInt(numRowsInner)
      case _ =>
        fieldRanges.get(name) match {
          case Some((min, max)) => rand.nextInt(max - min) + min
          case None => rand.nextInt()
        }
    }
  }

  /**
   * Maps each field to a random value of its type in schema order, so Row.fromSeq lines values up
   * with columns; an unsupported type throws.
   */
  private def generateRow(schema: StructType): Row = {
    val values: Array[_ <: Any] = schema.fields.map { field =>
      val name = field.name
      field.dataType match {
        case StringType =>
          val strLen = rand.nextInt(10)
          val charStream = rand.alphanumeric.take(strLen).mkString("")
          val bytes = charStream.getBytes(Charset.forName(""))
          new String(bytes)
        case DoubleType =>
          rand.nextDouble
        case FloatType =>
          rand.nextFloat()
        case ByteType =>
          // toByte keeps only the low 8 bits of the random Int.
          rand.nextInt().toByte
        case ShortType =>
          rand.nextInt().toShort
        case IntegerType =>
          getRandomLongValue(name).toInt
        case LongType =>
          // This column draws consecutive values from nextKey, one per generated row across all
          // batches.
          if (name == "") {
            val tmp = nextKey
            nextKey += 1
            tmp
          } else {
            getRandomLongValue(name)
          }
        case BooleanType =>
          // A nullable Boolean is null when the random Int is a multiple of 5, about one row in
          // five.
          if (field.nullable && rand.nextInt % 5 == 0) {
            // scalastyle:off null
            null
            // scalastyle:on null
          } else {
            rand.nextBoolean
          }
        case _ => throw new Exception("" + field)
      }
    }
    Row.fromSeq(values)
  }

  /**
   * All numRowsPerBatch rows are built up front; the iterator walks the finished list.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    val list = for (i <- 0 until numRowsPerBatch) yield {
      generateRow(schema)
    }
    list.iterator
  }

  // value ranges expected by each column name (min, max)
  private val fieldRanges: Map[String, (Int, Int)] = Map(
    "" -> (0, 1000 * 10),
    "" -> (0, 100 * 1000),
    "" -> (20, 50 + 1),
    "" -> (0, 300 + 1),
    "" -> (1000, 1750),
    "" -> (6000, 9000),
    "" -> (0, 1000000)
  )

  /**
   * Declared after fieldRanges because object vals initialise in order; reading the map earlier
   * would find it null.
   */
  private var nextKey: Long = fieldRanges("")._1

  def main(args: Array[String]): Unit = {
    // scalastyle:on

    var context: EventContext = null
    val tenantId = ""
    println("")

    ("" #> new File("")).!

    println("")
    // Gives the external command a minute before the context is opened.
    Thread sleep 60000

    println("")
    context = EventContext.getEventContext(tenantId)

    var idxTab1aTable = context.getTable("")
    var nbatch = 0
    // Await blocks indefinitely per batch; a failed batch is printed and not counted.
    for (i <- 1 to numBatches) {
      val iterator: Iterator[Row] = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, iterator.toIndexedSeq)
      val result: InsertResult = Await.result(future, Duration.Inf)
      if (result.failed()) {
        println(s"$i$result")
      } else {
        println(s"$i")
        nbatch += 1
      }
    }

    // Counts only successful batches, e.g. one success of two gives 100 rows.
    val nrows = nbatch * numRowsPerBatch
    println(s"$nrows")

    Thread sleep 5000

    println("")
    Thread sleep 10000

    try {
      val spark = SparkSession.builder()
        .master(Option(System.getenv("")).getOrElse(
          ""))
        .appName("")
        .getOrCreate()

      val session = new EventSession(spark.sparkContext, tenantId)
      session.openDatabase()

      // specify query options
      session.setQueryReadOption("")

      // load event table and create default alias
      session.loadEventTable("").createOrReplaceTempView("")

      println("")
      val maxRows: Int = 200

      val dataset = session.sql("")
      println(dataset.show(10))

      dataset
        .collect()
        .foreach(f => println(s"${f(0)}"))

      println("")
      session.sql("")
      println("")
      session.sql("")

    } catch {
      // Any exception exits with status 1, skipping the later command and cleanUp.
      case e: Exception => println("")
        println(e.getMessage())
        println(e.getStackTrace())
        sys.exit(1)
    }

    Thread sleep 5000

    println("")
    ("" #> new File("")).!

    Thread sleep 60000

    EventContext.cleanUp()

    Thread sleep 5000
    println("")
  }
}
