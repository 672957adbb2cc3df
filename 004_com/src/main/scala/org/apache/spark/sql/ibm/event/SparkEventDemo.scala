package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.{IndexSpecification, SortSpecification, TableSchema}
import com.ibm.event.example.DataGenerator
import com.ibm.event.oltp.EventContext

import org.apache.spark.sql.types._

import org.apache.spark.{SparkConf, SparkContext}

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * An example to show the usage of spark-event data source to access event table data.
 */
object SparkEventDemo {

  def run(args: Array[String]) {

    val databaseName = s"demo$$${System.currentTimeMillis()}"
    // create database with client API
    val ctx = EventContext.createDatabase(databaseName)
    println(s"Client API: database $databaseName created.")

    // create table with client API
    val schema = TableSchema("sensor", StructType(Seq(
      StructField("sensor_id", LongType, nullable = false),
      StructField("device_id", IntegerType, nullable = false),
      StructField("column_1", FloatType, nullable = false),
      StructField("column_2", DoubleType, nullable = false),
      StructField("column_3", StringType, nullable = false)
    )), Seq("sensor_id"), Seq("sensor_id", "device_id"))

    val indexSpec = IndexSpecification("sensorIndex", schema, Seq("sensor_id"),
      Seq(SortSpecification("device_id")), Seq("column_3"))

    ctx.createTableWithIndex(schema, indexSpec)
    println(s"Client API: table created.")

    // start ingesting workload to event table
    val table = ctx.getTable("sensor")
    val numRows = 100
    // create rows locally on driver
    val rows = DataGenerator.generateRows(table.schema, numRows)

    val future = ctx.batchInsertAsync(table, rows.iterator.toIndexedSeq)

    // wait for asynchronous inserts to finish
    val result = Await.result(future, Duration.Inf)
    println("Insert complete.")

    if (result.failed()) {
      println(s"Entire ingestion failed: $result.")
    } else { // no batches failed completely
      println(s"Ingestion successful.")
    }

    println(s"Rows ingested: $numRows ")


      val sc = new SparkContext(new SparkConf()
        .setAppName("spark-event-datasource example")
        .setMaster(
          // If a master URL is set (e.g. when submitting to Spark cluster with spark-submit) don't override it.
          Option(System.getenv("MASTER")).getOrElse("local[*]"))
      )
      val snsession = new EventSession(sc, databaseName)

      snsession.loadEventTable("sensor").createTempView("sensor")
      snsession.createDataFrame(sc.parallelize(rows), schema.schema).createTempView("generated")

    def runQuery(query: String, newLine: Boolean): Unit = {
      println(s"EventDataSource: running query: $query")
      try {
          val stream = System.out
          val rs = snsession.sql(query).collect()

          if (rs.length > 0) {
            rs.foreach { row =>
                var line = row.toSeq.map(value => if (value == null) "null" else value.toString).mkString(" ")
                if (newLine) line += "\n"
              stream.print(line)
            }
          }

      } catch {
        case t: Throwable => // we want to continue the loop, so we swallow exceptions here
          println("Query execution failed: " + t.getMessage)
      }
    }

    val row = rows.head

    val queries = Array(
      ("drop table ad hoc", false), // invalid syntax
      (s"select sensor_id, device_id, column_2 from sensor where sensor_id = ${row(0)} and device_id = ${row(1)}", true),
      (s"select * from sensor where sensor_id = ${row(0)} or device_id = ${row(1)}", true),
      (s"select * from sensor where sensor_id = ${row(0)} and device_id >= ${row(1)} order by device_id", true),
      ("select count(*) from sensor", false),
      ("select count(*) from generated", false),
      (s"select * from sensor where sensor_id = ${row(0)} limit 10", false),
      (s"select * from generated where sensor_id = ${row(0)} and device_id >= ${row(1)}", false)
    )

    queries.foreach { case (query, newLine) => runQuery(query, newLine) }

    EventContext.dropDatabase(databaseName)
    println(s"Client API: dropping database $databaseName.")

    // Client APIs can be used to cleanup.
    EventContext.cleanUp()
  }

}
