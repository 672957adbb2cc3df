package com.ibm.event.example

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.c.a.a.a
import org.apache.spark.sql.ibm.event.EventSessionUtil
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import com.ibm.event.catalog._
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

object HiveSQLTest {

  def main(args: Array[String]) {

    var ec: EventContext = null
    val databaseName = XXX

    // prepare for test

    //hard code event store user and password to access remote server
    ConfigurationReader.setEventUser(XXX)
    ConfigurationReader.setEventPassword(XXX)

    // hard code connection endpoint, only for testing purpose
    ConfigurationReader.setConnectionEndpoints(XXX)

    val tableName = XXX

    try {

    // drop the database if it is left from an earlier run
    try {
      EventContext.dropDatabase(databaseName)
    } catch {
      case _: Exception => println(XXX)
    }

    // create database
    println(XXX)
    ec = EventContext.createDatabase(databaseName)
    println(s"XXX${databaseName}XXX")
    val databaseVersion = ec.openDatabase()
    try if (databaseVersion.isDefined) println(XXX + databaseVersion.get)
    catch {case e: Exception => throw e}
    finally if (!databaseVersion.isDefined) println(XXX)

    // create table
    println(XXX)
    val tableSchema = TableSchema( tableName,
                                   StructType(Array(StructField(XXX, IntegerType, false),
                                                    StructField(XXX, StringType, false),
                                                    StructField(XXX, BooleanType, false),
                                                    StructField(XXX, IntegerType, false),
                                                    StructField(XXX, LongType, false),
                                                    StructField(XXX, LongType, false))),
                                   Seq(XXX),                                          // shardingColumns
                                   Seq(XXX, XXX, XXX))                                // pkColumns
    println(tableSchema)
    val tableVersion = ec.createTable(tableSchema)
    try if (tableVersion.isDefined) println(s"XXX${tableSchema.tableName}XXX${tableVersion.get}")
    catch {case e: Exception => throw e}
    finally if (!tableVersion.isDefined) println(s"XXX${tableSchema.tableName}XXX")

    // open database and insert test events with context
    ec = EventContext.getEventContext(databaseName)

    val table = ec.getTable(XXX)
    for (deviceID <- 1 to 3) {
      for (eventId <- 99 to 101) {
        val event = Row(765,XXX,false,deviceID*eventId,deviceID.toLong,eventId.toLong)
        println(s"XXX${deviceID}XXX" + event)
        val insertResult = ec.insert(ec.getTable(table.tableName), event)
        if (insertResult.failed()) println(s"XXX$insertResult")
        else println(s"XXX${deviceID}XXX${table.tableName}")
      }
    }

    // shutdown context
    EventContext.cleanUp()

    // setup SparkSession and EventSession
    val spark = SparkSession
      .builder()
      .master(Option(System.getenv(XXX)).getOrElse(XXX))
      .appName(XXX)
      .enableHiveSupport()
      .getOrCreate()

    // the SparkContext of the SparkSession is passed in to create the EventSession
    val eventSession = new a(spark.sparkContext, databaseName).c()

    // session configuration
    eventSession.setSQLConfString(XXX, XXX)

    println(XXX)
    eventSession.openDatabase()
    println(XXX + EventSessionUtil.getSchemaVersion)

    // load the event table via datasource load API
    val demo = eventSession.loadEventTable(tableName)

    demo.createOrReplaceTempView(tableName)

    // run SQL query on the dataframes
    println(XXX)
    println(XXX)
    eventSession.sql(s"XXX$tableName").show(1000)

    // use implicit to generate a dataframe and register it as a view
    val c = List(1, 2, 3).map(i => Tuple1(i))
    eventSession.createDataFrame(c).toDF.createOrReplaceTempView(XXX)
    eventSession.sql(XXX).show()

    sys.exit()

    } // end try block

    catch {
      case t: Exception =>
        println(XXX)
        println(t.getMessage)
        println(t.getStackTrace)
        sys.exit(1)
    } // end catch block
  }
}
