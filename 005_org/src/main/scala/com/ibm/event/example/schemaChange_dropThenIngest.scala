package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.sys.process._
import scala.util.Random

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.StructType

import com.ibm.event.oltp.EventContext

/**
 * Ingests batches of randomly generated rows into an event table and queries it,
 * runs a shell command, then ingests into and queries a table again before running
 * a second shell command and cleaning up the event context.
 */
object schemaChange_dropThenIngest {
  private val rand: Random.type = scala.util.Random
  rand.setSeed(System.currentTimeMillis())

  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  // hard coded min and max values for colums for specific fields
  // for all other int/long fields, Random.nextInt() will be used
  private val fieldRanges = Map[String, (Int, Int)](
    appStrings(0)  -> (0, 10000),
    appStrings(15) -> (0, 100000),
    appStrings(16) -> (20, 51),
    appStrings(14) -> (0, 301),
    appStrings(11) -> (1000, 1750),
    appStrings(29) -> (6000, 9000),
    appStrings(25) -> (0, 1000000))

  // next sequential value for the key column
  private var nextKey: Long = fieldRanges(appStrings(15))._1

  private lazy val defaultMaster = deobfuscate("", 73, Array(64, 120, 19, 59, 112, 84, 54))
  private lazy val fallbackMaster = deobfuscate("", 109, Array(45, 104, 84, 34, 3, 123, 107))

  /**
   * Returns a random value for the named field: the current time or a value below
   * numRowsInner for two particular fields, a value within the field's range if it
   * is listed in fieldRanges, and Random.nextInt() otherwise.
  */
  private def getRandomLongValue(fieldName: String): Long = fieldName match {
    case name if name == appStrings(32) => System.currentTimeMillis()

    case name if name == appStrings(36) => rand.nextInt(numRowsInner).toLong

    case _ => fieldRanges.get(fieldName) match {
      case Some(range) => rand.nextInt(range._2 - range._1) + range._1
      case None        => rand.nextInt()
    }
  }

  /**
    * Generates one row with random contents based on the given schema.
    */
  private def generateRow(schema: StructType): Row = {
    val arr = schema.fields.map{ field =>
      field.dataType match {
        case org.apache.spark.sql.types.DataTypes.BooleanType => {
            if (field.nullable && ((rand.nextInt() % 5) == 0)) {
              null
            } else {
              rand.nextBoolean()
            }
          }
        case org.apache.spark.sql.types.DataTypes.ByteType    => rand.nextInt().toByte
        case org.apache.spark.sql.types.DataTypes.DoubleType  => rand.nextDouble()
        case org.apache.spark.sql.types.DataTypes.FloatType   => rand.nextFloat()
        case org.apache.spark.sql.types.DataTypes.IntegerType => getRandomLongValue(field.name).toInt
        case org.apache.spark.sql.types.DataTypes.LongType => {
          field.name match {
            case name if name == helperStrings(1) => val key = nextKey; nextKey = nextKey + 1; key
            case _ => getRandomLongValue(field.name)
          }
        }
        case org.apache.spark.sql.types.DataTypes.ShortType   => rand.nextInt().toShort
        case org.apache.spark.sql.types.DataTypes.StringType  => {
          new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("")
            .getBytes(Charset.forName(helperStrings(2))))
        }
        case _ => throw new Exception(helperStrings(0) + field)
      }
    }
    Row.fromSeq(arr)
  }

  /**
    * Returns an iterator of randomly generated rows based on the given schema,
    * for one batch worth of rows.
    */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (for (i <- 0 until numRowsPerBatch) yield generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {

    var context: EventContext = null
    val dbName = appStrings(12)

    println(appStrings(37))
    context = EventContext.getEventContext(dbName)
    var idxTab1aTable = context.getTable(appStrings(3))
    // Ingest sequential batches
    var nbatch = 0
    for (batch <- 1 to numBatches) {
      val batchRowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, batchRowIterator.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)
      if (result.failed) {
        println(s"${batchLogStrings(2)}$batch${batchLogStrings(3)}$result")
      } else {
        println(s"${batchLogStrings(1)}$batch${batchLogStrings(0)}")
        nbatch = nbatch + 1
      }
    }
    val ningested = nbatch * numRowsPerBatch
    println(s"${appStrings(26)}$ningested${appStrings(27)}")
    Thread.sleep(5000)

    // Verify ingestion via spark SQL
    println(appStrings(8))
    try {
      val spark = SparkSession.builder()
        .master(Option(System.getenv(appStrings(1))).getOrElse(defaultMaster))
        .appName(appStrings(13))
        .getOrCreate()

      val session = new EventSession(spark.sparkContext, dbName)
      session.openDatabase()
      session.setQueryReadOption(appStrings(31))

      // Load the table and create a view for it
      session.loadEventTable(appStrings(33))
        .createOrReplaceTempView(appStrings(33))

      println(appStrings(17))
      val rowLimit = 200
      val queryResult = session.sql(appStrings(21))
      println(queryResult.show(10))
      queryResult.collect.foreach(r => println(s"${appStrings(2)}${r(0)}"))
    } catch {
      case e: Exception => {
        println(appStrings(40))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    println(appStrings(22))
    (appStrings(28) #> new File(appStrings(23))).!

    Thread.sleep(60000)

    println(appStrings(34))
    idxTab1aTable = context.getTable(appStrings(33))

    // Ingest sequential batches
    nbatch = 0
    for (batch <- 1 to numBatches) {
      val batchRowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, batchRowIterator.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)
      if (result.failed) {
        println(s"${retryLogStrings(3)}$batch${retryLogStrings(1)}$result")
      } else {
        println(s"${retryLogStrings(0)}$batch${retryLogStrings(2)}")
        nbatch = nbatch + 1
      }
    }

    val nreingested = nbatch * numRowsPerBatch
    println(s"${appStrings(38)}$nreingested${appStrings(35)}")
    Thread.sleep(5000)

    // Verify ingestion via spark SQL
    println(appStrings(39))
    try {
      val spark = SparkSession.builder()
        .master(Option(System.getenv(appStrings(30))).getOrElse(fallbackMaster))
        .appName(appStrings(9))
        .getOrCreate()

      val session = new EventSession(spark.sparkContext, dbName)
      session.openDatabase()
      session.setQueryReadOption(appStrings(20))

      // Load the table and create a view for it
      session.loadEventTable(appStrings(33))
        .createOrReplaceTempView(appStrings(33))

      println(appStrings(4))
      val rowLimit = 200
      val queryResult = session.sql(appStrings(7))
      println(queryResult.show(10))
      queryResult.collect.foreach(r => println(s"${appStrings(6)}${r(0)}"))
    } catch {
      case e: Exception => {
        println(appStrings(19))
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    println(appStrings(24))
    (appStrings(5) #> new File(appStrings(10))).!

    Thread.sleep(60000)
    // Cleanup the context
    EventContext.cleanUp()
    Thread.sleep(5000)

    println(appStrings(18))
  }

  // Strings used by this object, stored XOR-encoded.
  private lazy val appStrings = {
    val keys = Array(121, 2, 54, 37, 9, 32, 17)
    decodeTable(41, keys, ("", 7, 23), ("", 31, 124))
  }

  // Strings used when generating rows.
  private lazy val helperStrings = {
    val keys = Array(78, 11, 41, 52, 7, 85, 72)
    decodeTable(3, keys, ("", 43, 48))
  }

  // Strings used for logging the first series of batches.
  private lazy val batchLogStrings = {
    val keys = Array(13, 34, 80, 52, 43, 75, 33)
    decodeTable(4, keys, ("", 27, 23), ("", 7, 73))
  }

  // Strings used for logging the second series of batches.
  private lazy val retryLogStrings = {
    val keys = Array(117, 7, 42, 79, 97, 96, 108)
    decodeTable(4, keys, ("", 7, 27), ("", 27, 67))
  }

  /**
   * Decodes a table of strings. Each part is an encoded string made of segments; the
   * length of the first segment is given, every later segment is preceded by a char
   * holding its length.
   */
  private def decodeTable(count: Int, keys: Array[Int], parts: (String, Int, Int)*): Array[String] = {
    val s = new Array[String](count)
    var j = 0

    for ((data, firstLength, seed) <- parts) {
      var pos = 0
      var length = firstLength
      var done = false
      while (!done) {
        s(j) = deobfuscate(data.substring(pos, pos + length), seed, keys)
        j += 1
        pos += length
        if (pos < data.length) {
          length = data.charAt(pos)
          pos += 1
        } else {
          done = true
        }
      }
    }

    s
  }

  /**
   * Deobfuscate a string by XORing each char with the seed and the key for its position.
   */
  private def deobfuscate(encoded: String, seed: Int, keys: Array[Int]): String = {
    val chars = encoded.toCharArray
    var j = 0

    while (j < chars.length) {
      chars(j) = (chars(j) ^ (seed ^ keys(j % keys.length))).toChar
      j += 1
    }

    new String(chars).intern()
  }

}
