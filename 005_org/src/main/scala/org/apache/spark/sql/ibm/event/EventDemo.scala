package org.apache.spark.sql.ibm.event

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import com.ibm.event.catalog._
import com.ibm.event.example.DataGenerator
import com.ibm.event.oltp.EventContext
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}

/**
 * Demo showing basic EventSession functionality.
 */
object EventDemo {

  def run(args: Array[String]): Unit = {

    // Connect to an Event Store instance and create a database
    val databaseName = StringContext(strings(35), "").s(System.currentTimeMillis())
    val eventContext = EventContext.createDatabase(databaseName)
    println(StringContext(strings(0), strings(8)).s(databaseName))

    // 1. Create event table with index
    val eventTableName = strings(31)
    val eventTableSchema = TableSchema(
      strings(13),
      StructType(
        Seq(
            StructField(strings(28), LongType, nullable = false),
            StructField(strings(15), IntegerType, nullable = false),
            StructField(strings(22), FloatType, nullable = false),
            StructField(strings(12), DoubleType, nullable = false),
            StructField(strings(9), StringType, nullable = false))),
      Seq(strings(21)),
      Seq(strings(21), strings(29)))
    val indexName1 = strings(16)
    eventContext.createTableWithIndex(eventTableSchema,
      IndexSpecification(indexName1,
        tableSchema = eventTableSchema,
        equalColumns = Seq(strings(21)),
        sortColumns = Seq(SortSpecification(strings(29))),
        includeColumns = Seq(strings(26))))
    println(StringContext(strings(3)).s())

    // 2. Ingest data
    // get a handle to the created event table
    val demoCatalogTable = eventContext.getTable(eventTableName)
    // generate some rows
    val recordCount = 100
    val rows = DataGenerator.generateRows(demoCatalogTable.schema, recordCount)
    // asynchronously ingest the generated rows with a batch insert
    val insertResultFuture = eventContext.batchInsertAsync(demoCatalogTable, rows.iterator.toIndexedSeq)
    // wait for the ingest result before proceeding
    val insertResult = Await.result(insertResultFuture, Duration.Inf)

    println(strings(32))
    if (insertResult.failed) {
      println(StringContext(strings(23), strings(25)).s(insertResult))
    } else {
      println(StringContext(strings(14)).s())
    }
    println(StringContext(strings(20), strings(1)).s(recordCount))

    // 3. Create SparkContext
    val sparkConf = new SparkConf().setAppName(strings(24))
      .setMaster(Option(System.getenv(strings(18))) getOrElse "local[*]")
    val sc = new SparkContext(sparkConf)
    // create an EventSession connected to the database
    val snappy = new EventSession(sc, databaseName)

    // 4. register Event Store table in catalog
    snappy.loadEventTable(eventTableName).createTempView(eventTableName)

    // 5. register the ingested rows as a temp view
    val rdd = sc.parallelize(rows)
    val df = snappy.createDataFrame(rdd, eventTableSchema.schema)
    df.createTempView(strings(30))

    // 6. run queries built from the first ingested row
    val row = rows.head
    Array(
      (strings(33), false),
      (StringContext(strings(11), strings(10), "").s(row(0), row(1)), true),
      (StringContext(strings(2), strings(4), "").s(row(0), row(1)), true),
      (StringContext(strings(2), strings(19), strings(6)).s(row(0), row(1)), true),
      (strings(34), false),
      (strings(27), false),
      (StringContext(strings(2), strings(7)).s(row(0)), false),
      (StringContext(strings(5), strings(19), "").s(row(0), row(1)), false)
    ).foreach(args => {
      val (query, _) = args

      try {
        val df = snappy.sql(query)
        println(s"QUERY: $query")
        df.collect()

        println(s"${"-" * 138}\n")
      } catch {
        case t: Throwable =>
          println("FAILED", t)
          t.printStackTrace()
      }
    })

    EventContext.dropDatabase(databaseName)
    println(StringContext(strings(17), strings(25)).s(databaseName))

    EventContext.cleanUp()
  }

  // String table: two blocks of chunks, each chunk followed by the length of the next one,
  // XOR-decoded with a per-block key and a mask rotating over seven values.
  private val strings = {
    val result = new Array[String](36)
    var index = 0

    def decodeBlock(value: String, firstLength: Int, key: Int): Unit = {
      var sub_index = -1
      var sub_length = firstLength
      do {
        sub_index += 1
        val chars = value.substring(sub_index, sub_index + sub_length).toCharArray
        // Decrypt using an XOR operator.
        for (i <- chars.indices) {
          val mask = i % 7 match {
            case 0 => 43
            case 1 => 95
            case 2 => 48
            case 3 => 87
            case 4 => 40
            case 5 => 110
            case _ => 116
          }
          chars(i) = (chars(i) ^ (key ^ mask)).toChar
        }
        result(index) = new String(chars).intern()

        index += 1
        sub_index += sub_length
        if (sub_index < value.length) {
          sub_length = value.charAt(sub_index)
        }
      } while (sub_index < value.length)
    }

    decodeBlock("", 21, 6)
    decodeBlock("", 26, 68)

    result
  }

}
