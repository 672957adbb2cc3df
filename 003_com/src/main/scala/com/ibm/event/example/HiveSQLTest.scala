/*
 * Builds a small event-store database with one table and nine rows, then reads the table back
 * through a Spark SQL session. The database is dropped and recreated first, so every run starts
 * from an empty table. Rows are written with EventContext, and EventContext.cleanUp runs before
 * Spark is started. The Spark session is then opened on the same database name, loads the table as
 * a temp view and describes it. An Exception thrown in these steps is printed and ends the process
 * with status 1.
 */
package com.ibm.event.example

import org.apache.spark.sql.ibm.event.EventSessionUtil
import org.apache.spark.sql.hive.ibm.event.EventHiveContext
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext

import com.ibm.event.catalog._
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

object HiveSQLTest {

  def main(args: Array[String]): Unit = {

    var context: EventContext = null

    val db = "testdb"
    val tab1 = "activityjmt"

    ConfigurationReader.setEventUser("eventuser")
    ConfigurationReader.setEventPassword("<password>")
    ConfigurationReader.setConnectionEndpoints("eventstore.example:31671")

    try {

      try {
        // A failed drop, for example because the database does not exist yet, is only reported, so
        // creation still goes ahead.
        EventContext.dropDatabase(db)
      } catch {
        case e: Exception => println("Could not drop database")
      }

      println("creating database ..")
      context = EventContext.createDatabase(db)

      println(s"created db: ${db} .")
      val openResult = context.openDatabase()
      if (openResult.isDefined) println("db successfully opened: " + openResult.get)
      else println(s"db open unsuccessful")

      println("creating table ..")
      // Rows are spread across shards by ACTIVITYMINUTEID, and the primary key is made of three
      // columns.
      val schema = TableSchema(
        tableName = tab1,
        tableSchema = StructType(Array(
          StructField(name = "ACTIVITYMINUTEID", dataType = IntegerType, nullable = false),
          StructField(name = "ACTIVITYMINUTE", dataType = StringType, nullable = false),
          StructField(name = "ACTIVITYLEVEL", dataType = BooleanType, nullable = false),
          StructField(name = "INTENSITY", dataType = IntegerType, nullable = false),
          StructField(name = "STEPTOTAL", dataType = LongType, nullable = false),
          StructField(name = "RECORDEDTIME", dataType = LongType, nullable = false))),
        shardingColumns = Seq("ACTIVITYMINUTEID"),
        pkColumns = Seq("ACTIVITYMINUTEID", "ACTIVITYMINUTE", "STEPTOTAL"))

      println(schema)

      val createdTable = context.createTable(schema)
      if (createdTable.isDefined) println(s"table ${schema.tableName} created successfully: ${createdTable.get}")
      else println(s"table ${schema.tableName} creation unsuccessful")

      // The context is fetched again by database name, and the table handle comes from the catalog
      // rather than from createTable's result.
      context = EventContext.getEventContext(db)
      val idxTab1a = context.getTable("ACTIVITYJMT")

      // The nested ranges give 3 × 3 = 9 inserts. Each row sets INTENSITY to x*y, STEPTOTAL to x
      // and RECORDEDTIME to y, so x=2, y=100 gives INTENSITY 200.
      for (x <- 1 to 3) {
        for (y <- 99 to 101) {

          val row = Row(765, "NO_TIMESTAMP", false, x*y, x.toLong, y.toLong)
          println(s"inserting row num ${x}: " + row)

          // execute insert
          val result = context.insert(context.getTable(idxTab1a.tableName), row)

          // On success only the first 25 characters of the result are printed.
          if (result.failed()) println(s"insert failed | ${result}")
          else {
            println(result.toString.slice(0, 25))
            println(s"inserted row num ${x} into ${idxTab1a.tableName}")
          }
        }
      }

      EventContext.cleanUp()

      val appName = "spark sql eventstore test"
      // If SPARK_MASTER_URI is unset, Spark runs locally with one worker thread per core.
      val master = Option(System.getenv("SPARK_MASTER_URI")).getOrElse("local[*]")

      val conf = new SparkConf()
        .setAppName(appName)
        .setMaster(master)
        .set("spark.ui.enabled", "false")
      val sc = new SparkContext(conf)

      val evHiveContext = new EventHiveContext(sc, db)
      val snappy = evHiveContext.getSession()

      // The dialect is set before any query runs on the session.
      snappy.setSQLConfString("spark.sql.dialect", "TimeSeries")

      println("sqlContext created.")

      snappy.openDatabase()

      println(s"snappy.version = " + EventSessionUtil.getSchemaVersion)

      val df = snappy.loadEventTable(tab1)
      df.createOrReplaceTempView(tab1)

      println("describe:")
      println("describe detail:")
      snappy.sql(s"desc formatted ${tab1}").show(1000)

      // Each Int is wrapped in Tuple1, so the inferred DataFrame has a single column named _1.
      val data = List(1, 2, 3).map(Tuple1(_))
      // the TypeTag for the rows is supplied implicitly
      val data2 = snappy.createDataFrame(data)
      val data3 = data2.toDF

      data3.createOrReplaceTempView("aaa")
      snappy.sql("select * from aaa").show

      // Exits with status 0 once the queries have printed.
      sys.exit()
    } catch {
      case e: Exception => {
        println("Exception occured in EventSQLTest.")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }
  }
}
