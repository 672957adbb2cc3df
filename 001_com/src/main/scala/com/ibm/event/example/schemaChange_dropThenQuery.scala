/*
 * Inserts two batches of generated rows into the Ads table of the schemaVersionChangeDB event
 * database, then queries that table through Spark before and while node 1 of the engine cluster is
 * force-stopped by an external command, and finally restarts the node. main runs the whole
 * sequence in order, awaiting each batchInsertAsync before the next and reading the table through
 * an EventSession temp view. Rows come from generateRow, which turns each schema field type into a
 * random value, takes integer bounds from fieldRanges and numbers a long adId through the shared
 * nextKey counter.
 */
package com.ibm.event.example

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.sys.process._
import java.io.File
import java.nio.charset.Charset

import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.apache.spark.sql.ibm.event.EventSession

import com.ibm.event.oltp.EventContext

object schemaChange_dropThenQuery {
  
  /**
   * Seeded from the clock, so each run inserts different data; every generator below draws from
   * this one instance.
   */
  private val rand = scala.util.Random
  rand.setSeed(System.currentTimeMillis())
  
  private val numRowsInner = 100
  private val numBatches = 2
  /**
   * With two batches, a fully successful run inserts 200 rows, which is the count the first query
   * expects.
   */
  private val numRowsPerBatch = 100
  
  def main(args: Array[String]): Unit = {
    
    val dbName = "schemaVersionChangeDB"
    
    println("--- STARTING INGEST ---")
    
    var context = EventContext.getEventContext(dbName)
    var idxTab1aTable = context.getTable("Ads")
    
    // Counts only batches whose result did not fail, so the printed total can be 0, 100 or 200.
    var nbatch = 0
    (1 to numBatches).foreach(i => {
      val rowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      // The 100 generated rows are materialised into an IndexedSeq, and Await blocks with no
      // timeout until the engine reports the batch outcome.
      val future = context.batchInsertAsync(idxTab1aTable, rowIterator.toIndexedSeq)
      val result = Await.result(future, scala.concurrent.duration.Duration.Inf)
      if (result.failed) {
        println(s"Batch #${i} failed: ${result}")
      } else {
        println(s"Batch #${i} rows successfully inserted")
        nbatch += 1
      }
    })
    val totalRows = nbatch*numRowsPerBatch
    println(s"\n${totalRows} rows inserted into Engine")
    
    Thread.sleep(5000)
    println("--- STARTING TO RUN QUERIES ---")
    Thread.sleep(10000)
    
    try {
      val sparkSession =
        SparkSession.builder()
          .master(Option(System.getenv("MASTER")).getOrElse("local[2]"))
          .appName("schemaVersionTest").getOrCreate()
      val blusparkSession = new EventSession(sparkSession.sparkContext, dbName)
      blusparkSession.openDatabase()
      blusparkSession.setQueryReadOption("SnapshotNow")
      val blutable = blusparkSession.loadEventTable("Ads")
      blutable.createOrReplaceTempView("Ads")
      
      println("--- Running Query 1 SELECT Count (*) from Ads ---")
      val expectedQ1Output = 200
      val resultsQ1 = blusparkSession.sql("SELECT Count (*) from Ads")
      println(resultsQ1.show(10))
      
      val rows = resultsQ1.collect().iterator
      while (rows.hasNext) {
        val row = rows.next()
        println(s"Row output: ${row(0)}")
      }
    } catch {
      // Exits with status 1 before node 1 is stopped, so none of the later cluster steps run.
      case e: Exception =>
        println("EXCEPTION: attempting to exit...")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }
    
    Thread.sleep(5000)
    println("--- STOPPING NODE 1 ---")
    // stop node 1 of the engine cluster, output goes to stopOut.txt
    ("/work/sources/engine/blucluster -l 1 --stop_force " #> new File("stopOut.txt")).!
    
    // Waits one minute after the stop command returns before querying the reduced cluster.
    Thread.sleep(60000)
    
    println("--- RUNNING SOME QUERIES AGAIN ---")
    try {
      // getOrCreate hands back the session built in the first query block, since it was never
      // stopped.
      val sparkSession =
        SparkSession.builder()
          .master(Option(System.getenv("MASTER")).getOrElse("local[2]"))
          .appName("schemaVersionTest").getOrCreate()
      val blusparkSession = new EventSession(sparkSession.sparkContext, dbName)
      blusparkSession.openDatabase()
      blusparkSession.setQueryReadOption("SnapshotNow")
      val blutable = blusparkSession.loadEventTable("Ads")
      blutable.createOrReplaceTempView("Ads")
      
      println("--- Running Query 2 SELECT max(storeId) as storeIdMax, min(adId) as adIdMin, avg(categoryId) as categoryIdAvg from Ads ---")
      // Actions run on these results so the queries execute while node 1 is down.
      blusparkSession.sql("SELECT max(storeId) as storeIdMax, min(adId) as adIdMin, avg(categoryId) as categoryIdAvg from Ads").show(10)
      
      println("--- Running Query 3 SELECT * from Ads WHERE categoryId < 35 ---")
      // collect fetches every matching row; generated categoryId values run from 20 to 50, so this
      // keeps those from 20 to 34.
      val resultsQ3 = blusparkSession.sql("SELECT * from Ads WHERE categoryId < 35").collect()
      println(s"Query 3 returned ${resultsQ3.length} rows")
      
    } catch {
      case e: Exception =>
        println("EXCEPTION: attempting to exit...")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }
    
    Thread.sleep(5000)
    println("--- STARTING NODE 1 ---")
    // restart node 1 of the engine cluster, output goes to startOut.txt
    ("/work/sources/engine/blucluster -l 1 --start -f /work/sources/engine/log/schemaVersionChangeTestLog " #> new File("startOut.txt")).!
    
    Thread.sleep(60000)
    
    // Called only after the restart command and its one-minute wait.
    EventContext.cleanUp()
    Thread.sleep(5000)
    
    println("--- END OF TEST ---")
  }
  
  /**
   * Long values by column name: timeShown is the current time, an adId is 0 to 99, a column in
   * fieldRanges gets nextInt(hi - lo) + lo, so budget (1000, 1750) gives nextInt(750) + 1000, i.e.
   * 1000 to 1749; any other column gets an unbounded Int.
   */
  private def getRandomLongValue(field: String): Long = field match {
    case "timeShown" => System.currentTimeMillis()
    case "adId" => rand.nextInt(numRowsInner)
    case _ =>
      val range = fieldRanges.get(field)
      if (range.isDefined) rand.nextInt(range.get._2 - range.get._1) + range.get._1
      else rand.nextInt
  }
  
  /**
   * Bounds are half-open, [first, second); the adId entry is never reached by getRandomLongValue
   * and only sets the starting value of nextKey.
   */
  private val fieldRanges: Map[String, (Int, Int)] = Map(
    "storeId" -> (0, 10000),
    "adId" -> (0, 100000),
    "categoryId" -> (20, 51),
    "productName" -> (0, 301),
    "budget" -> (1000, 1750),
    "cost" -> (6000, 9000),
    "userId" -> (0, 1000000)
  )
  
  // sequential keys for the adId column
  private var nextKey: Long = fieldRanges("adId")._1
  
  /**
   * Maps fields in schema order so each Row value lines up with its column; a field type not
   * matched below throws.
   */
  private def generateRow(schema: StructType): Row = {
    val fields = schema.fields.map {
      case StructField(name, IntegerType, _, _) => getRandomLongValue(name).toInt
      case StructField(_, ByteType, _, _) => rand.nextInt.toByte
      case StructField(_, FloatType, _, _) => rand.nextFloat
      case StructField(_, ShortType, _, _) => rand.nextInt.toShort
      case StructField(_, DoubleType, _, _) => rand.nextDouble
      case StructField(_, BooleanType, nullable, _) =>
        // Nullable boolean columns get null when the signed nextInt is divisible by 5, roughly one
        // row in five.
        if (nullable && rand.nextInt % 5 == 0) null else rand.nextBoolean
      case StructField(name, LongType, _, _) =>
        name match {
          case "adId" =>
            // A long adId is 0, 1, 2 and so on across all batches, so two full batches use 0 to
            // 199 with no repeats.
            val v = nextKey
            nextKey += 1
            v
          case _ => getRandomLongValue(name)
        }
      case StructField(_, StringType, _, _) =>
        // Strings are 0 to 9 alphanumeric characters, so empty strings occur.
        new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("UTF-8")))
      case field =>
        throw new Exception("unsupported type in requestDataSimulation: " + field)
    }
    Row.fromSeq(fields)
  }
  
  /**
   * All 100 rows are generated eagerly before the iterator is returned.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }
  
}
