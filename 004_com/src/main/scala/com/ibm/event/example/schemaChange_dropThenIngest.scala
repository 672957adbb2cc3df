/*
 * Runs two rounds of ingest-and-query against an event store database. Each round fills a table
 * with generated rows in batches, then reads it back through a Spark EventSession, and an external
 * command with its output redirected to a file runs between and after the rounds. Rows come from
 * generateRow, which picks each field's value by data type, draws numbers from the per-field
 * bounds in fieldRanges and takes keys from the shared, mutable nextKey. Messages, names and SQL
 * are all looked up by index in decoded text arrays, and fixed sleeps space the phases.
 */
package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.concurrent.Await
import scala.sys.process._

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.{EventContext, InsertResult}
import scala.concurrent.duration.Duration

object schemaChange_dropThenIngest {

  // XORs every char with the key and a 7-entry table, cycling through the table.
  private def unscramble(s: String, key: Int, tbl: Array[Int]): String = {
    val cs = s.toCharArray; var k = 0
    // Each position's mask is key XOR tbl(k % 7), so position 8 uses tbl(1); XOR-ing again with
    // the same mask restores the char.
    while (k < cs.length) { val c = cs(k); cs(k) = (c ^ (key ^ tbl(k % 7))).toChar; k += 1 }
    new String(cs).intern()
  }
  // Splits a packed text into chunks; each following chunk is preceded by a char holding its length.
  private def decodeChunks(n: Int, c0: Int, key: Int,
                           tbl: Array[Int]): Array[String] = {
    var ss = new Array[String](n); var i = 0; var p = 0; var s = ""; var c = c0
    // The whole loop body sits in the while condition, and its last expression decides whether to
    // go on. With c0 = 5, chars 0–4 form the first chunk, char 5 holds the next length and p moves
    // to 6.
    while ({val s1 = s.substring(p, p + c)
    ss(i) = unscramble(s1, key, tbl)
    i += 1; p += c
    (p < s.length) && ({c = s.charAt(p).toInt; p += 1; true})}) ()
    ss
  }
  // Like decodeChunks, but over two packed texts, each with its own first chunk length and key.
  private def decodeTable(n: Int, c0: Int, a0: Int, a1: Int, c1: Int,
                          tbl: Array[Int]): Array[String] = {
    var ss = new Array[String](n); var i = 0; var p = 0; var s = "";
    var a = a0; var c = c0; var second = false
    while ({val s1 = s.substring(p, p + c)
    ss(i) = unscramble(s1, a, tbl)
    i += 1; p += c
    // When the first text runs out, decoding switches to the second with c1 and a1, and it stops
    // after the second runs out; n must cover every chunk, or ss(i) throws.
    if (p < s.length) {c = s.charAt(p).toInt; p += 1; true}
    else if (!second) {s = ""; c = c1; p = 0; a = a1; second = true; true}
    else false}) ()
    ss
  }

  /**
   * Built once when the object initialises; the indices used below refer to this array unless a
   * local one shadows it.
   */
  private val decodedTexts: Array[String] = decodeTable(41,32,54,111,11,Array(101, 121, 13, 30, 125, 73, 5))

  private val rand = scala.util.Random
  /**
   * Bounds are low-inclusive and high-exclusive, because values are nextInt(high - low) + low, so
   * (20, 51) yields 20 to 50.
   */
  private val fieldRanges =
    Map( (decodedTexts(3),(0, 10000)),
         (decodedTexts(29),(0, 100000)),
         (decodedTexts(31),(20, 51)),
         (decodedTexts(28),(0, 301)),
         (decodedTexts(2),(1000, 1750)),
         (decodedTexts(10),(6000, 9000)),
         (decodedTexts(24),(0, 1000000))
       )

  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  // Time-based seed, so values differ on every run.
  rand.setSeed(System.currentTimeMillis)

  /**
   * Keys start at the lower bound of that field's range.
   */
  private var nextKey: Long = fieldRanges(decodedTexts(29))._1.toLong
  private def getRandomLongValue(s: String): Long = {
    (s) match {
      case _ if s == decodedTexts(34) => System.currentTimeMillis
      // Values here fall in 0 to 99 (numRowsInner); a name with no range gets any Int, negatives
      // included.
      case _ if s == decodedTexts(21) => (rand.nextInt(numRowsInner)).toLong
      case _ => { fieldRanges.get(s) match {
          case Some(r) =>  (rand.nextInt(r._2 - r._1) + r._1).toLong
          case None => (rand.nextInt).toLong
        }
      }
    }
  }
  private def generateRow(schema: StructType) = {
    // This local array shadows the object-level one for the whole method.
    val decodedTexts = decodeChunks(3,5,19,Array(79, 2, 42, 38, 87, 76, 109))
    Row.fromSeq(schema.fields.map(field =>
      field.dataType match {
        // The Long is truncated to Int, so a currentTimeMillis value would wrap.
        case IntegerType => getRandomLongValue(field.name).toInt
        case ByteType => rand.nextInt.toByte
        case FloatType => rand.nextFloat
        case ShortType => rand.nextInt.toShort
        case DoubleType => rand.nextDouble
        // About one in five nullable booleans become null, since nextInt % 5 is 0 for negative
        // multiples too.
        case BooleanType => if (field.nullable && rand.nextInt % 5 == 0) null else rand.nextBoolean
        case LongType =>
          // Keys rise across all batches and both rounds: the first 200 rows take 0–199, and the
          // next round continues at 200.
          if (field.name == decodedTexts(2)) {
            val k = nextKey; nextKey = nextKey + 1; k
          } else getRandomLongValue(field.name)
        // Strings hold 0 to 9 alphanumeric chars.
        case StringType =>{val ran = rand.alphanumeric.take(rand.nextInt(10)).mkString("")
          new String(ran.getBytes(Charset.forName(decodedTexts(0))))}
        case _ => throw new Exception(decodedTexts(1) + field)
      }))
  }
  /**
   * The strict Range map builds all 100 rows, and advances nextKey, before insertion starts.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]) {

    var context: EventContext = null
    val databaseName = decodedTexts(23)
    println(decodedTexts(30))
    context = EventContext.getEventContext(databaseName)
    var idxTab1aTable = context.getTable(decodedTexts(17))
    var nbatch = 0
    for (i <- 1 to numBatches){
      val decodedTexts = decodeTable(4,27,44,64,7,Array(101, 59, 111, 66, 20, 3, 99))
      // Blocks with no timeout until the batch insert completes.
      val result: InsertResult = Await.result(context.batchInsertAsync(idxTab1aTable,
        getRowGeneratorIterator(idxTab1aTable.schema).toIndexedSeq), Duration.Inf)
      // A failed batch is only printed; nbatch counts just the successes.
      if (result.failed()) println(s"${decodedTexts(2)}$i${decodedTexts(1)}$result")
      else {
        println(s"${decodedTexts(3)}$i${decodedTexts(0)}")
        nbatch += 1
      }
    }
    // Two successful batches give 2 × 100 = 200.
    val i = nbatch*numRowsPerBatch
    println(s"${decodedTexts(8)}$i${decodedTexts(40)}")
    Thread.sleep(5000)
    println(decodedTexts(33))
    try {
      val decodedText = unscramble("",53,Array(27, 26, 96, 83, 36, 109, 3))
      val app_name = decodedTexts(13)
      // The environment variable takes priority; if it is unset, the fallback is used.
      val master = Option(System.getenv(decodedTexts(4))).getOrElse(decodedText)
      val sqlText = decodedTexts(14)
      val sparkSession = SparkSession.builder.master(master).appName(app_name).getOrCreate()
      val session = new EventSession(sparkSession.sparkContext, databaseName)
      session.openDatabase()
      session.setQueryReadOption(decodedTexts(5))
      session.loadEventTable(decodedTexts(22)).createOrReplaceTempView(decodedTexts(22))
      println(decodedTexts(38))
      val rowLimit = 200
      val rows = session.sql(sqlText)
      // show prints the table itself and returns Unit, so println then prints "()".
      println(rows.show(10))
      // collect brings every result row to the driver, and only the first column of each is
      // printed.
      val rowIter = rows.collect().iterator
      while(rowIter.hasNext) println(s"${decodedTexts(19)}${rowIter.next()(0)}")
    } catch {
      case e: Exception => println(decodedTexts(0)); println(e.getMessage);
        // The trace array prints as a reference; exit status 1 stops all later steps.
        println(e.getStackTrace); sys.exit(1)
    }
    Thread.sleep(5000)
    // Next, `!` runs the command with stdout going to the file, blocks until it exits and discards
    // the exit code.
    println(decodedTexts(25))
    (decodedTexts(12) #> new File(decodedTexts(18))).!
    Thread.sleep(60000)
    println(decodedTexts(26))
    // The second round inserts into the table that both queries load.
    idxTab1aTable = context.getTable(decodedTexts(22))
    nbatch = 0
    for (i <- 1 to numBatches){
      val decodedTexts = decodeTable(4,27,17,61,7,Array(126, 105, 64, 101, 4, 53, 83))
      val result = Await.result(context.batchInsertAsync(idxTab1aTable,
        getRowGeneratorIterator(idxTab1aTable.schema).toIndexedSeq), Duration.Inf)
      if (result.failed()) println(s"${decodedTexts(2)}$i${decodedTexts(1)}$result")
      else {
        println(s"${decodedTexts(3)}$i${decodedTexts(0)}")
        nbatch += 1
      }
    }
    val i2 = nbatch*numRowsPerBatch
    println(s"${decodedTexts(27)}$i2${decodedTexts(36)}")
    Thread.sleep(5000)
    println(decodedTexts(9))
    Thread.sleep(10000)
    try {
      val decodedText = unscramble("",55,Array(12, 87, 19, 94, 26, 96, 16))
      val app_name = decodedTexts(7)
      val master = Option(System.getenv(decodedTexts(20))).getOrElse(decodedText)
      val sqlText = decodedTexts(16)
      val sparkSession = SparkSession.builder.master(master).appName(app_name).getOrCreate()
      val session = new EventSession(sparkSession.sparkContext, databaseName)
      session.openDatabase()
      session.setQueryReadOption(decodedTexts(39))
      session.loadEventTable(decodedTexts(22)).createOrReplaceTempView(decodedTexts(22))
      println(decodedTexts(1))
      val rowLimit = 200
      val rows = session.sql(sqlText)
      println(rows.show(10))
      val rowIter = rows.collect().iterator
      while(rowIter.hasNext) println(s"${decodedTexts(11)}${rowIter.next()(0)}")
    } catch {
      case e: Exception => println(decodedTexts(6)); println(e.getMessage);
        println(e.getStackTrace); sys.exit(1)
    }
    Thread.sleep(5000)
    println(decodedTexts(35))
    (decodedTexts(32) #> new File(decodedTexts(37))).!
    Thread.sleep(60000)
    // Runs only after the final 60-second wait that follows the second command.
    EventContext.cleanUp()
    Thread.sleep(5000)
    println(decodedTexts(15))
  }
}
