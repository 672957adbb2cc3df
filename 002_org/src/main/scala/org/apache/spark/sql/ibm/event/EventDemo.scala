package org.apache.spark.sql.ibm.event

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import com.ibm.event.catalog._
import com.ibm.event.example.DataGenerator
import com.ibm.event.oltp.EventContext
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, LongType, StringType, StructField, StructType}

/**
  * Demo that creates an event database with a table and an index, inserts
  * generated rows and runs queries through an [[EventSession]].
  */
object EventDemo {

  // Texts of the demo, kept encoded and decoded once when the object is initialized.
  private val strings: Array[String] = {
    val decoded = new Array[String](36)
    var count = 0
    for ((encoded, firstLength, key) <- Seq(("", 2, 77), ("", 38, 30))) {
      var length = firstLength
      var index = -1
      var more = true
      while (more) {
        index += 1
        decoded(count) = decode(encoded.substring(index, index + length), key)
        count += 1
        index += length
        if (index < encoded.length) {
          length = encoded.charAt(index)
        } else {
          more = false
        }
      }
    }
    decoded
  }

  private def decode(encoded: String, key: Int): String = {
    val mask = Array(118, 68, 77, 27, 22, 126, 10)
    val chars = encoded.toCharArray
    for (i <- chars.indices) {
      chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
    }
    new String(chars).intern()
  }

  def main(args: Array[String]): Unit = {

    // ************************************************************
    // setup database and event table
    // ************************************************************

    // scalastyle:off line.size.limit

    // create event database
    val dbName = StringContext(strings(33), "").s(System.currentTimeMillis)
    implicit val eventContext = EventContext.createDatabase(dbName)
    println(StringContext(strings(26), strings(16)).s(dbName))

    // create event table
    val tableSchema: TableSchema =
      TableSchema(
        strings(35),
        StructType(Seq(
          StructField(strings(1), LongType, nullable = false),
          StructField(strings(25), IntegerType, nullable = false),
          StructField(strings(18), FloatType, nullable = false),
          StructField(strings(30), DoubleType, nullable = false),
          StructField(strings(0), StringType, nullable = false)
        )),
        shardingColumns = Seq(strings(17)),
        pkColumns = Seq(strings(17), strings(28))
      )
    val indexSpec: IndexSpecification =
      IndexSpecification(
        strings(10),
        tableSchema,
        equalColumns = Seq(strings(17)),
        sortColumns = Seq(SortSpecification(strings(28))),
        includeColumns = Seq(strings(22))
      )
    eventContext.createTableWithIndex(tableSchema, indexSpec)
    println(StringContext(strings(12)).s())

    // ************************************************************
    // ingest data into event table
    // ************************************************************

    val table: ResolvedTableSchema = eventContext.getTable(strings(20))

    val numRows = 100
    val data: Seq[Row] = DataGenerator.generateRows(table.schema, numRows)

    val insertResult = Await.result(
      eventContext.batchInsertAsync(table, data.iterator.toIndexedSeq),
      Duration.Inf)
    println(strings(32))
    if (insertResult.failed()) {
      println(StringContext(strings(29), strings(6)).s(insertResult))
    } else {
      println(StringContext(strings(8)).s())
    }
    println(StringContext(strings(31), strings(24)).s(numRows))

    // ************************************************************
    // run queries
    // ************************************************************

    // create spark context
    val conf = new SparkConf()
      .setAppName(strings(11))
      .setMaster(Option(System.getenv(strings(14))).getOrElse(new ConstantStringSupplierD()()))
    val sc = new SparkContext(conf)

    // create event session and create temp view from event table
    val session = new EventSession(sc, dbName)
    session.loadEventTable(strings(20)).createTempView(strings(20))

    // create data frame from the data above directly and create temp view
    session.createDataFrame(sc.parallelize(data), tableSchema.schema).createTempView(strings(21))

    // run queries, each paired with whether it is compared against the in memory data
    val row0 = data.head
    // scalastyle:off no.whitespace.before.left.bracket
    Array[(String, Boolean)](
      (strings(23), false),
      (StringContext(strings(34), strings(3), "").s(row0(0), row0(1)), true),
      (StringContext(strings(15), strings(13), "").s(row0(0), row0(1)), true),
      (StringContext(strings(15), strings(9), strings(4)).s(row0(0), row0(1)), true),
      (strings(5), false),
      (strings(7), false),
      (StringContext(strings(15), strings(19)).s(row0(0)), false),
      (StringContext(strings(27), strings(9), "").s(row0(0), row0(1)), false)
    )
      // scalastyle:on no.whitespace.before.left.bracket
      .foreach(new QueryResultComparer(session))

    // ************************************************************
    // drop event database
    // ************************************************************

    // drop the event database
    EventContext.dropDatabase(dbName)
    println(StringContext(strings(2), strings(6)).s(dbName))

    EventContext.cleanUp()

    // scalastyle:on line.size.limit
  }
}
