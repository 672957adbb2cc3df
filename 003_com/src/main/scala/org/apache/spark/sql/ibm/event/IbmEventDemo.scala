package org.apache.spark.sql.ibm.event

import scala.concurrent.duration.Duration
import scala.concurrent.Await

import org.apache.spark.{SparkConf, SparkContext}

/**
  * Demonstrates the integration between the IBM Db2 Event Store
  * with Apache Spark. This example shows:
  * - how to create Db2 Event Store database
  * - how to create an Db2 Event Store table
  * - how to insert into Db2 Event Store table
  * - how to load an existing Db2 Event Table
  * - how to load an existing Db2 Event Table as [[org.apache.spark.sql.DataFrame]]
  * - how to run query on Db2 Event Table
  */
object IbmEventDemo {
  // message table, unpacked once when the object is initialized
  private val strings: Array[String] = {
    val unpacked = new Array[String](36)
    var count = 0

    def decode(chunk: String, seed: Int): String = {
      val chars = chunk.toCharArray
      var i = 0
      while (i < chars.length) {
        val key = i % 7 match {
          case 0 => 44
          case 1 => 81
          case 2 => 118
          case 3 => 58
          case 4 => 38
          case 5 => 101
          case _ => 85
        }
        chars(i) = (chars(i) ^ (seed ^ key)).toChar
        i += 1
      }
      new String(chars).intern()
    }

    // the packed text holds chunks, each one after the first preceded by a char giving its length
    def unpack(packed: String, firstLength: Int, seed: Int): Unit = {
      var pos = 0
      var length = firstLength
      var done = false
      while (!done) {
        unpacked(count) = decode(packed.substring(pos, pos + length), seed)
        count += 1
        pos += length
        if (pos < packed.length) {
          length = packed.charAt(pos)
          pos += 1
        } else {
          done = true
        }
      }
    }

    unpack("", 41, 127)
    unpack("", 4, 115)
    unpacked
  }

// scalastyle:off println
  def run(args: Array[String]) {
    // establish connection using the default connectivity context
    val dbName = s"${strings(20)}${System.currentTimeMillis()}"
    val eventContext = com.ibm.event.oltp.EventContext.createDatabase(dbName)
    println(s"${strings(24)}$dbName${strings(34)}")
    // create a simple table with indexing
    // for every table we need to define a sharding value which is normally the common prefix of primary key
    val shardingColName = strings(29)

    val ts = com.ibm.event.catalog.TableSchema(
      strings(18),
      org.apache.spark.sql.types.StructType(Seq(
        org.apache.spark.sql.types.StructField(strings(21), org.apache.spark.sql.types.LongType, nullable = false),
        org.apache.spark.sql.types.StructField(strings(5), org.apache.spark.sql.types.IntegerType, nullable = false),
        org.apache.spark.sql.types.StructField(strings(16), org.apache.spark.sql.types.FloatType, nullable = false),
        org.apache.spark.sql.types.StructField(strings(13), org.apache.spark.sql.types.DoubleType, nullable = false),
        org.apache.spark.sql.types.StructField(strings(31), org.apache.spark.sql.types.StringType, nullable = false))),
      Seq(shardingColName),
      Seq(shardingColName, strings(1))
    )

    val indexSpec = com.ibm.event.catalog.IndexSpecification(
      strings(19), ts, Seq(shardingColName),
      Seq(com.ibm.event.catalog.SortSpecification(strings(1))), Seq(strings(2)))

    eventContext.createTableWithIndex(ts, indexSpec)

    println(strings(0))
    val tableName = strings(22)
    val table = eventContext.getTable(tableName)
    val numRows = 100
    // generate rows with columns that correspond to the table schema
    val data = com.ibm.event.example.DataGenerator.generateRows(table.schema, numRows)
    // batch insert the rows into the table
    val batch = eventContext.batchInsertAsync(table, data.iterator.toIndexedSeq)
    // wait with an infinite timeout for all data to become persisted into Db2 Event Store
    val result = Await.result(batch, Duration.Inf)
    println(strings(3))
    if (result.failed) {
      println(s"${strings(23)}${result}${strings(4)}")
    } else {
      println(strings(35))
    }
    println(s"${strings(25)}$numRows${strings(27)}")

    // use the master from the environment, or a default one
    val conf = new SparkConf()
      .setAppName(strings(32))
      .setMaster(Option(System.getenv(strings(30))).getOrElse("local[*]"))

    val spark = new SparkContext(conf)
    val sqlContext = new EventSession(spark, dbName)
    // load event table from database and create view from data frame
    sqlContext.loadEventTable(tableName).createTempView(tableName)
    sqlContext.createDataFrame(spark.parallelize(data), ts.schema).createTempView(strings(6))
    // run all the example queries for demo purpose
    val head = data.head
    val queries = Array[(String, Boolean)](
      (strings(14), false),
      (s"${strings(10)}${head(0)}${strings(12)}${head(1)}", true),
      (s"${strings(28)}${head(0)}${strings(8)}${head(1)}", true),
      (s"${strings(28)}${head(0)}${strings(11)}${head(1)}${strings(9)}", true),
      (strings(26), false),
      (strings(7), false),
      (s"${strings(28)}${head(0)}${strings(33)}", false),
      (s"${strings(17)}${head(0)}${strings(11)}${head(1)}", false)
    )

    queries.foreach(new QueryResultComparer(sqlContext))
    // clean up - drop database
    com.ibm.event.oltp.EventContext.dropDatabase(dbName)
    println(s"${strings(15)}$dbName${strings(4)}")
    // clean-up connection pools
    com.ibm.event.oltp.EventContext.cleanUp()
  }

// scalastyle:on println
}
