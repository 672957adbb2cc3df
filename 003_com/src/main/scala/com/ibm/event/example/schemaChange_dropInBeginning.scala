/*
 * Generates random rows shaped by a table's schema, batch-inserts them into an event table, reads
 * one column back through Spark, then drops the view and database and runs a second shell script.
 * main runs everything in order: an external script creates the table, two batches of generated
 * rows are inserted through EventContext, and an EventSession query reads them back. The generator
 * methods share the seeded rand and the mutable nextKey counter, so keys keep rising across
 * batches within one run. Fixed sleeps between steps give the scripts and the store time to finish
 * before the next step depends on them.
 */
package com.ibm.event.example

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Random

import java.io.File
import java.nio.charset.Charset

import scala.sys.process._

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext

/*
 * insert row batches with a given batch size into a table and then fire query
 */
object schemaChange_dropInBeginning {

  private val rand = Random
  // Seeding from the clock makes each run produce different data.
  rand.setSeed(System.currentTimeMillis())

  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  /**
   * Bounds are half-open [low, high); the c8 entry only supplies nextKey's start, because
   * getRandomLongValue returns early for c8.
   */
  private val fieldRanges =
    Map(
      "c1" -> (0, 10000),
      "KeyList1" -> (0, 100000),
      "c5" -> (20, 51),
      "c12" -> (0, 301),
      "c13" -> (1000, 1750),
      "c2" -> (6000, 9000),
      "c8" -> (0, 1000000)
    )

  /**
   * For a mapped field the result is nextInt(high - low) + low, e.g. c5 gives nextInt(31) + 20, so
   * 20 to 50; unmapped fields get any Int, negatives included, and eventTime gets wall-clock
   * milliseconds.
   */
  private def getRandomLongValue(field: String): Long = {

    if (field == "eventTime") {
      return System.currentTimeMillis()
    }
    if (field == "c8") {
      return rand.nextInt(numRowsInner)
    }

    val range = fieldRanges.get(field)
    if (range.isDefined) {
      rand.nextInt(range.get._2 - range.get._1) + range.get._1
    } else {
      rand.nextInt()
    }

  }

  // next key value handed out for the key column
  private var nextKey: Long = fieldRanges("c8")._1

  // row generator
  private def generateRow(schema: StructType): Row = {

    // gen values one by one
    val rowVals = schema.fields.map(field => {
      // check all data types + nullable
      field match {
        // Integer columns go through the same per-field ranges, and every range fits in an Int, so
        // the conversion loses nothing.
        case StructField(name, IntegerType, _, _) => getRandomLongValue(name).toInt
        case StructField(_, ByteType, _, _)       => rand.nextInt().toByte
        case StructField(_, FloatType, _, _)      => rand.nextFloat()
        case StructField(_, ShortType, _, _)      => rand.nextInt().toShort
        case StructField(_, DoubleType, _, _)     => rand.nextDouble()
        case StructField(_, BooleanType, nullable, _) =>
          val bVal = {
            // nextInt can be negative, but % 5 is zero for about one value in five, so nullable
            // Boolean columns are null roughly 20% of the time; non-nullable ones never are.
            if (nullable && rand.nextInt() % 5 == 0) {
              null
            } else rand.nextBoolean()
          }
          bVal
        case StructField(name, LongType, _, _) => {
          // A Long KeyList1 takes sequential keys rather than its range: 0 to 99 in the first
          // batch and 100 to 199 in the second.
          if (name == "KeyList1") {
            val myVal = nextKey
            // unique key for each record
            nextKey += 1
            myVal
          } else {
            getRandomLongValue(name)
          }
        }
        // we use random alphanumeric string with random length < 10
        case StructField(_, StringType, _, _) => {
          // Length is 0 to 9, so empty strings occur.
          val bytes =
            rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("US-ASCII"))
          new String(bytes)
        }
        // Any other column type, such as a timestamp, aborts row generation.
        case _ =>
          throw new Exception("ERROR: unknown data type" + field)
      }
    })

    Row.fromSeq(rowVals)
  }

  /**
   * All rows are built up front, so every call advances nextKey by numRowsPerBatch when the schema
   * has a Long KeyList1.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    val rows = (0 until numRowsPerBatch).map(_ => generateRow(schema))
    rows.iterator
  }

  def main(args: Array[String]): Unit = {
    var context: EventContext = null
    val databaseName = "myTestDatabase"

    println("登録・追加 start =================================> ")
    "sh ./appData/simpleTableGen.sh" #> new File("/tmp/tabCreate.log") !

    Thread.sleep(60000)
    println("register table called BigLiveTab01")
    // The table comes from the earlier script, so this runs only after that script and the wait.
    context = EventContext.getEventContext(databaseName)
    var idxTab1aTable = context.getTable("BigLiveTab01")

    // insert event data using batch insert
    var nbatch = 0

    for (i <- 1 to numBatches) {
      val rows = getRowGeneratorIterator(idxTab1aTable.schema)

      //// batchInsert
      val batchInsertFuture =
        context.batchInsertAsync(idxTab1aTable, rows.toIndexedSeq)
      // Blocks with no timeout, so batches are inserted one after another.
      val result = Await.result(batchInsertFuture, Duration.Inf)
      if (result.failed) {
        println(
          s"** Error: failed to insert batch for ${i}th time due to $result"
        )
      } else {
        println(
          s"batchInsert of set $i succeeded.  wait 2 sec ... "
        )
        nbatch = nbatch + 1
      }
    }
    // Only successful batches count: with both succeeding, 2 × 100 = 200.
    val totrows = nbatch * numRowsPerBatch
    println(s"batchInsert done.  total of $totrows rows inserted.")

    Thread.sleep(5000)
    println("以降の処理 start ===============================> ")
    Thread.sleep(10000)

    try {
      // Uses the MASTER environment variable if set, else local mode on all cores.
      val sparkSession = SparkSession
        .builder()
        .master(Option(System.getenv("MASTER")).getOrElse("local[*]"))
        .appName("Simple Application")
        .getOrCreate()

      val eventSession: EventSession = new EventSession(
        sparkSession.sparkContext,
        databaseName
      )
      eventSession.openDatabase()
      eventSession.setQueryReadOption("SNAPSHOT")

      // create event table object
      eventSession.loadEventTable("BigLiveTab01").createOrReplaceTempView("BigLiveTab01")

      println("クエリ実行 start --------------------------------- > ")
      val iNumRows = 200
      val res = eventSession.sql("SELECT c1 FROM BigLiveTab01 ORDER BY c1")
      println(res.show(10))

      // collect brings every result row to the driver before printing.
      val itr = res.collect().iterator
      while (itr.hasNext) {
        val e1 = itr.next()(0)
        println(s"| $e1")
      }

      println("LIVE DATASET テンポラリビュー削除")
      eventSession.sql("DROP VIEW BigLiveTab01")

      println("キースペース削除")
      // CASCADE removes the database together with its tables.
      eventSession.sql("DROP DATABASE IF EXISTS myTestDatabase CASCADE")

    } catch {
      // Any failure exits with status 1, skipping the second script and cleanUp.
      case e: Exception => {
        println("ERROR: 表示処理例外発生")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    println("イベント送信スレッド起動... ==================================> ")
    "sh ./appData/simpleSchemaGen.sh c1 500 480 1 rcs" #> new File("/tmp/shortEventsrcsDropBegin.json") !

    Thread.sleep(60000)
    // Runs last, once the second script has had time to finish.
    EventContext.cleanUp()

    Thread.sleep(5000)
    println("登録・追加 end <=================================")
  }

}
