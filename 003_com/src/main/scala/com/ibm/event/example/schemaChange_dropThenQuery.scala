/*
 * Fills an event table with random rows in sequential batches, then queries it through a Spark
 * EventSession, runs an external command with its output sent to a file, queries again, runs a
 * second command and finally cleans up the event context. generateRow maps each schema field's
 * Spark type to a random value, drawing long values from getRandomLongValue or the shared nextKey
 * counter. One clock-seeded Random feeds every value, so each run differs. Sleeps separate the
 * phases, and an exception in either query phase ends the process with status 1.
 */
package com.ibm.event.example

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.language.postfixOps
import scala.sys.process._

import java.io.File
import java.nio.charset.Charset

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext

/**
 * Sample app that batch inserts generated rows into an event table,
 * queries the table, runs an external script, queries the table again
 * and finally runs a second external script.
 */

object schemaChange_dropThenQuery {

  // batch insert section

  private val rand = scala.util.Random
  rand.setSeed(System.currentTimeMillis())

  private val numRowsInner: Int = 100
  private val numBatches = 2 // number of batches of inserts done
  private val numRowsPerBatch: Int = 100

  private val fieldRanges: Map[String, (Int, Int)] = Map(
    "" -> (0, 10000),
    "" -> (0, 100000),
    "" -> (20, 51),
    "" -> (0, 301),
    "" -> (1000, 1750),
    "" -> (6000, 9000),
    "" -> (0, 1000000))

  private def getRandomLongValue(field: String): Long = {
    if (field == "") {
      System.currentTimeMillis
    } else if (field == "") {
      // With numRowsInner at 100 this yields 0 through 99.
      rand.nextInt(numRowsInner).toLong
    } else {
      fieldRanges.get(field) match {
        // The upper bound is exclusive: a range of (20, 51) gives nextInt(31) + 20, so 20 through
        // 50.
        case Some(r) => (rand.nextInt(r._2 - r._1) + r._1).toLong
        case None => rand.nextInt().toLong
      }
    }
  }

  // next value handed out for the unique long key field
  private var nextKey:Long = fieldRanges("")._1

  private def generateRow(schema: StructType): Row = {
    val uniqueLongFieldName = ""
    Row.fromSeq(schema.fields.map((field: StructField) => {
      field.dataType match {
        case _: IntegerType =>
          getRandomLongValue(field.name).toInt
        case _: ByteType => rand.nextInt().toByte
        case _: FloatType => rand.nextFloat()
        case _: ShortType => rand.nextInt().toShort
        case _: DoubleType => rand.nextDouble()
        case _: BooleanType =>
          // nextInt() may be negative, but its remainder is zero for about one value in five, so a
          // nullable boolean is null roughly a fifth of the time.
          if (field.nullable && rand.nextInt() % 5 == 0)
            null
          else rand.nextBoolean()
        case _: LongType =>
          // nextKey lives on the object, so keys keep rising across both batches and never repeat
          // within one run.
          if (field.name == uniqueLongFieldName) {
            val tmp = nextKey
            nextKey += 1
            tmp
          } else {
            getRandomLongValue(field.name)
          }
        case _: StringType =>
          // Strings are alphanumeric with a length of 0 to 9.
          val bytes = rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName(""))
          new String(bytes)
        // Nothing in main catches this, so an unsupported column type ends the program during the
        // insert phase.
        case t => throw new Exception("" + field) // e.g. DecimalType, etc.
      }
    }))
  }

  /**
   * Mapping a Range is strict, so the whole batch is built before the iterator is returned.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {

    var context: EventContext = null
    val tenantName = ""
    println("")
    context = EventContext.getEventContext(tenantName)

    var idxTab1aTable = context.getTable("")

    var nbatch = 0
    (1 to numBatches).foreach { i =>
      val iterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, iterator.toIndexedSeq)
      // Each batch blocks without a timeout until it finishes, so batches run one after another.
      val result = Await.result(future, Duration.Inf)
      if (result.failed) {
        println(s"$i$result")
        // ignore failure and continue
      } else {
        println(s"$i")
        nbatch += 1  // num successful batches so far
      }
    }
    // Only successful batches count: with one of the two failing, this prints 100.
    println(s"${nbatch * numRowsPerBatch}")

    Thread.sleep(5000)

    println("")
    Thread.sleep(10000)
    try {
      // getOrCreate hands back the active session if one exists, so the second query phase can
      // reuse this one.
      val session = SparkSession
        .builder()
        .master(Option(System.getenv("")).getOrElse(""))
        .appName("")
        .getOrCreate()

        val sqlContext = new EventSession(session.sparkContext, tenantName)
        sqlContext.openDatabase()
        sqlContext.setQueryReadOption("")

      sqlContext.loadEventTable("").createOrReplaceTempView("")

      println("")

      val row_limit = 200

      val stmt1 = ""

      val dataFrame = sqlContext.sql(stmt1 )
      val _ = dataFrame.show(10)
      println {}

      // do not collect() or do other actions if it is known that the result set will be large
      dataFrame.collect().iterator.foreach(row=> {
        val fieldVal=row(0)
        println(s"""$fieldVal""") })

    } catch {
      case ex: Exception =>
        println("")
        println(ex.getMessage)
        println(ex.getStackTrace)
        sys.exit(1)
    }

    Thread.sleep(5000)

    println("")
    // output of the script is redirected to a file
    val ecode = "" #> new File("") !

    Thread.sleep(60000)

    println("")
    try {
      val session = SparkSession
        .builder()
        .master(Option(System.getenv("")).getOrElse(""))
        .appName("")
        .getOrCreate()

        val sqlContext = new EventSession(session.sparkContext, tenantName)
        sqlContext.openDatabase()
        sqlContext.setQueryReadOption("")

      sqlContext.loadEventTable("").createOrReplaceTempView("")

      val stmt3 = ""

      println("")
      val count = sqlContext.sql(stmt3)

      println("")
      sqlContext.sql("")

    } catch {
       case ex: Exception =>
         println("")
         println(ex.getMessage)
         println(ex.getStackTrace)
         sys.exit(1)
    }

    Thread.sleep(5000)

    println("")
    val ecode2 = "" #> new File("") !

    Thread.sleep(60000)

    // Runs only after both commands and their waits have finished.
    EventContext.cleanUp()

    Thread.sleep(5000)
    println("")
  }
}
