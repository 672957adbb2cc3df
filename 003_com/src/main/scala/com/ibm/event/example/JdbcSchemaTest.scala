/*
 * Creates a demo event-store database, fills its tables with generated rows, and then reads them
 * back through Spark SQL, printing progress along the way. Every printed message, object name,
 * endpoint and query comes from lookup arrays built once, when the object is initialized, by
 * XOR-decoding with a key and position masks for each array. main runs strictly in order: logging
 * setup, endpoint configuration, dropping and re-creating the database, table creation, batch
 * inserts, then Spark queries and a final EventContext.cleanUp. Each insert is awaited before the
 * next step starts.
 */
package com.ibm.event.example

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.Await
import scala.concurrent.duration.Duration

import org.apache.log4j.{ Level, LogManager }
import org.apache.spark.{ SparkConf, SparkContext }
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.catalog.{ ColumnOrder, IndexSpecification, SortSpecification, TableSchema }
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

object JdbcSchemaTest {

  // each char is XOR-ed with the key and a mask picked by its position modulo 7
  private def decodeText(encoded: String, key: Int, mask: Int => Int): String = {
    val chars = encoded.toCharArray
    for (j <- chars.indices)
      // The value combined with each char is key ^ mask(j % 7). Position 9, for example, uses
      // mask(2) because 9 % 7 is 2, so the mask pattern repeats every seven chars. XOR is its own
      // inverse, so applying the same key and mask twice gives back the input.
      chars(j) = (chars(j) ^ (key ^ mask(j % 7))).toChar
    // intern returns the pooled instance, so equal decoded strings share one object.
    new String(chars).intern()
  }

  // segments follow each other, every one after the first is preceded by a char holding its length
  private def decodeTable(encoded: String, firstLength: Int, key: Int, mask: Int => Int): Array[String] = {
    val decoded = ArrayBuffer[String]()
    var pos = 0
    // Only the first segment's length comes from the caller; every later length is read from the
    // string itself below.
    var length = firstLength
    var more = true
    while (more) {
      decoded += decodeText(encoded.substring(pos, pos + length), key, mask)
      pos += length
      if (pos < encoded.length) {
        // The char's code point is used directly as the next segment length, so a char with code
        // 12 makes the next substring 12 chars long. The loop ends only when a segment finishes
        // exactly at the string's end; a length that runs past the end makes substring throw.
        length = encoded.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    decoded.toArray
  }

  /**
   * Callers pass j % 7 with j taken from chars.indices, so only 0 to 6 arrive here and the default
   * case serves position 6.
   */
  private def mainMask(j: Int): Int = j match {
    case 0 => 126
    case 1 => 110
    case 2 => 67
    case 3 => 95
    case 4 => 49
    case 5 => 96
    case _ => 27
  }

  /**
   * Has the same shape as mainMask with its own values, and it is used only for listText.
   * Likewise, tableMask, batchMask and defaultMask each serve one field.
   */
  private def listMask(j: Int): Int = j match {
    case 0 => 116
    case 1 => 31
    case 2 => 99
    case 3 => 120
    case 4 => 56
    case 5 => 46
    case _ => 7
  }

  private def tableMask(j: Int): Int = j match {
    case 0 => 114
    case 1 => 76
    case 2 => 110
    case 3 => 45
    case 4 => 121
    case 5 => 88
    case _ => 16
  }

  private def batchMask(j: Int): Int = j match {
    case 0 => 16
    case 1 => 61
    case 2 => 7
    case 3 => 63
    case 4 => 50
    case 5 => 19
    case _ => 77
  }

  private def defaultMask(j: Int): Int = j match {
    case 0 => 60
    case 1 => 33
    case 2 => 115
    case 3 => 9
    case 4 => 94
    case 5 => 97
    case _ => 89
  }

  /**
   * The two decoded tables share a mask but have different keys, and they are concatenated, so
   * text indices run through the first table's entries and on into the second's. main reads every
   * entry by a fixed index, so resizing the first table shifts every lookup into the second.
   */
  private val text: Array[String] =
    decodeTable("", 4, 101, mainMask) ++ decodeTable("", 26, 23, mainMask)

  private val listText: String = decodeText("", 35, listMask)

  private val tableText: Array[String] = decodeTable("", 5, 72, tableMask)

  private val batchText: Array[String] = decodeTable("", 25, 125, batchMask)

  private val defaultText: String = decodeText("", 106, defaultMask)

  def main(args: Array[String]): Unit = {

    println(text(34))

    // common initialization for example apps
    LogManager.getRootLogger.setLevel(Level.OFF)
    // The root logger is set to OFF first, so exampleLogLevel is OFF and the two named loggers
    // below are silenced as well.
    val exampleLogLevel = LogManager.getRootLogger.getLevel

    println(text(64) + exampleLogLevel)

    LogManager.getLogger(text(26)).setLevel(exampleLogLevel)
    LogManager.getLogger(text(24)).setLevel(exampleLogLevel)

    // This is configured before any EventContext call in main.
    ConfigurationReader.setConnectionEndpoints(text(44))

    val testDatabaseName = text(12)

    // drop database if already exists
    try {
      println(s"${text(57)}$testDatabaseName")
      // Dropping first lets a rerun start from a fresh database; any exception here is only
      // printed, so the run goes on.
      EventContext.dropDatabase(testDatabaseName)
    } catch {
      case e: Exception => println(s"${text(40)}${e.getMessage}")
    }

    // create new database
    println(s"${text(56)}$testDatabaseName")
    // Every table below is created through this handle.
    val testDatabase: EventContext = EventContext.createDatabase(testDatabaseName)

    val sampleTable1Name: String = text(0)

    // list databases including new database
    EventContext.getNamesOfDatabases(10000).foreach(db => println(listText + db))

    // The first column list passed after the struct is a prefix of the second, which adds one more
    // column.
    val sampleTable1Schema: TableSchema = TableSchema(sampleTable1Name, StructType(Seq(
      StructField(text(45), IntegerType, nullable = false),
      StructField(text(50), IntegerType, nullable = false),
      StructField(text(3), LongType, nullable = false),
      StructField(text(62), LongType, nullable = false),
      StructField(text(52), DoubleType, nullable = false)
    )), Seq(text(25), text(4)), Seq(text(25), text(4), text(22)))

    // create table with index in a single step
    val sampleTable1 = testDatabase.createTableWithIndex(
      sampleTable1Schema,
      IndexSpecification(text(31), sampleTable1Schema, Seq(text(25), text(4)),
        Seq(SortSpecification(text(22), ColumnOrder.DescendingNullsLast)),
        Seq(text(36)))
    )

    try {
      // createTableWithIndex returns an Option; None is printed rather than raised, so the run
      // continues.
      sampleTable1 match {
        case Some(df) => {
          println(s"${text(55)}${sampleTable1Schema.tableName}${text(33)}$df")
        }
        case None => println(s"${text(46)}${sampleTable1Schema.tableName}${text(68)}")
      }
    } catch {
      case e: Exception => {
        throw e
      }
    }

    val sampleTable2Schema: TableSchema = TableSchema(text(32), StructType(Seq(
      StructField(text(25), IntegerType, nullable = false),
      StructField(text(4), IntegerType, nullable = false),
      StructField(text(22), LongType, nullable = false),
      StructField(text(36), DoubleType, nullable = false)
    )), Seq(text(25), text(4)), Seq(text(25), text(4), text(22)))

    // create table with index in a single step
    val SampleTable2 = testDatabase.createTableWithIndex(
      sampleTable2Schema,
      IndexSpecification(text(29), sampleTable2Schema, Seq(text(25), text(4)),
        Seq(SortSpecification(text(22), ColumnOrder.DescendingNullsLast)),
        Seq(text(36)))
    )

    try {
      SampleTable2 match {
        case Some(df) => println(
          s"${text(15)}${sampleTable2Schema.tableName}${text(20)}$df")
        case None => println(
          s"${text(21)}${sampleTable2Schema.tableName}${text(9)}")
      }
    } catch {
      case e: Exception => {
        throw e
      }
    }

    val sampleTable3Schema: TableSchema = TableSchema(text(59), StructType(Seq(
      StructField(text(25), IntegerType, nullable = false),
      StructField(text(4), IntegerType, nullable = false),
      StructField(text(22), LongType, nullable = false),
      StructField(text(36), DoubleType, nullable = false)
    )), Seq(text(25), text(4)), Seq(text(25), text(4), text(22)))

    // create table with index in a single step
    val SampleTable3 = testDatabase.createTableWithIndex(
      sampleTable3Schema,
      IndexSpecification(text(35), sampleTable3Schema, Seq(text(25), text(4)),
        Seq(SortSpecification(text(22), ColumnOrder.DescendingNullsLast)),
        Seq(text(36)))
    )

    try {
      SampleTable3 match {
        case Some(df) => println(
          s"${text(15)}${sampleTable3Schema.tableName}${text(20)}$df")
        case None => println(
          s"${text(21)}${sampleTable3Schema.tableName}${text(9)}")
      }
    } catch {
      case e: Exception => {
        throw e
      }
    }

    println(text(39))

    // table with nullable, map and array columns
    val mixedTypesSchema: TableSchema = TableSchema(text(18), StructType(Array(
      StructField(text(30), LongType, nullable = false),
      StructField(text(27), IntegerType, nullable = true),
      StructField(text(16), StringType, nullable = true),
      StructField(text(65), BooleanType, nullable = false),
      StructField(text(5), BooleanType, nullable = true),
      StructField(text(13), IntegerType, nullable = false),
      StructField(text(53), StringType, nullable = false),
      StructField(text(43), MapType(IntegerType, LongType, false), nullable = false),
      StructField(text(60), ArrayType(IntegerType, false), nullable = false)
    )), Seq(text(49)), Seq(text(49)))

    // Unlike the earlier tables, this one is created without an index, and it uses single-column
    // lists.
    testDatabase.createTable(mixedTypesSchema)

    println(text(10))

    // insert 10000 generated rows into the table
    try {
      val sampleTable1DF = testDatabase.getTable(text(37))

      // Duration.Inf blocks main until the insert future completes, with no timeout. The 10000
      // rows are generated from mixedTypesSchema's struct.
      val insertResult1 = Await.result(testDatabase.batchInsertAsync(sampleTable1DF,
        DataGenerator.generateRows(mixedTypesSchema.schema, 10000, 0, false).toIndexedSeq),
        Duration.Inf)

      try {
        // failed() reports an unsuccessful result without throwing. Exceptions from getTable or
        // the await reach the outer catch, which prints the message and lets main move on.
        insertResult1.failed() match {
          case true => println(s"${text(58)}$insertResult1")
          case false => System.out.println(s"${text(48)}")
        }
      } catch {
        case e: Exception => {
          throw e
        }
      }
    } catch {
      case e: Exception =>
        println(s"${text(67)}${e.getMessage}")
    }

    println(text(14))

    // another table
    val anotherTableSchema: StructType = StructType(Array(
      StructField(text(49), LongType, nullable = false),
      StructField(text(1), IntegerType, nullable = false),
      StructField(text(41), StringType, nullable = false),
      StructField(text(8), BooleanType, nullable = false),
      StructField(text(6), BooleanType, nullable = true),
      StructField(text(54), IntegerType, nullable = false),
      StructField(text(23), StringType, nullable = false)
    ))

    testDatabase.createTable(TableSchema(text(7), anotherTableSchema,
      Seq(text(49)), Seq(text(49))))

    // The first two names are the first two tables queried through Spark below, and the last one
    // is also registered as a view there.
    val insertPerfTestTables = Array(text(2), text(17), text(28), text(19))

    insertPerfTestTables.foreach(perfTestTableName => {

      val perfTestTable = testDatabase.getTable(perfTestTableName)

      println(tableText(2) + perfTestTableName)

      val numRowsPerBatch = 1000
      val numBatches = 100

      // insert numBatches * numRowsPerBatch test rows into specified table
      var failCount = 0

      // Each table gets 100 batches of 1000 rows, 100000 rows in all, generated from that table's
      // own schema and awaited one batch at a time.
      for (i <- 1 to numBatches) {
        val result = Await.result(testDatabase.batchInsertAsync(perfTestTable,
          DataGenerator.generateRows(perfTestTable.schema, numRowsPerBatch, 0, false).
            toIndexedSeq),
          Duration.Inf)
        if (result.failed()) {
          println(s"${batchText(0)}$result")
          failCount += numRowsPerBatch
        } else {
          // With numBatches at 100, i % 100 == 0 holds only on the last batch, so progress prints
          // once per table.
          if (i % 100 == 0) {
            System.out.println(s"${batchText(2)}$i${batchText(1)}")
          }
        }
      }

      // This prints numBatches * numRowsPerBatch, which is 100000, the number of rows attempted.
      println(s"${tableText(1)}${numBatches * numRowsPerBatch}${tableText(0)}")
    })

    // Option wraps the possibly null getenv result, so an unset variable falls back to defaultText
    // as the master.
    val sc = new SparkContext(new SparkConf().setAppName(text(61))
      .setMaster(Option(System.getenv(text(47))).getOrElse(defaultText)))

    try {
      val sparkSession = new EventSession(sc, testDatabaseName)
      sparkSession.openDatabase()

      val firstQueryTable = text(2)
      val secondQueryTable = text(17)

      val eventTableDF = sparkSession.loadEventTable(firstQueryTable)
      println(eventTableDF.schema)
      // Registering the view under the table's own name lets the SQL text refer to it directly.
      eventTableDF.createOrReplaceTempView(firstQueryTable)
      sparkSession.sql(s"${text(42)}$firstQueryTable").show()

      val eventTableDF2 = sparkSession.loadEventTable(secondQueryTable)
      println(eventTableDF2.schema)
      eventTableDF2.createOrReplaceTempView(secondQueryTable)
      sparkSession.sql(s"${text(38)}$secondQueryTable").show()

      sparkSession.loadEventTable(text(19)).createOrReplaceTempView(text(51))
      sparkSession.sql(text(63)).show()

      // read data from table
      val eventTableDF4 = sparkSession.loadEventTable(text(37))

      eventTableDF4.createOrReplaceTempView(text(37))

      // df is not cached, so count and show each execute the query.
      val df = sparkSession.sql(text(66))

      df.count()
      df.show()
    } catch {
      // A failure anywhere in the Spark section is printed with its stack trace and does not skip
      // the cleanup below.
      case e: Exception =>
        println(text(11) + e.getMessage)
        e.printStackTrace()
    }

    // This is reached only when nothing earlier has rethrown out of main, such as the rethrowing
    // handlers around table creation and insert results.
    EventContext.cleanUp()
  }
}
