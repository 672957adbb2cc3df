/*
 * Drops and recreates an event-store database through the OLTP EventContext, creates an indexed
 * table in it, inserts nine rows one at a time, then releases that context. It then opens a
 * Hive-backed Spark session on the same database, registers the table as a temp view and queries
 * it with SQL, and also queries a small DataFrame built from a local list. Every step runs in this
 * order inside one try block, and any exception escaping it prints diagnostics and exits with
 * status 1.
 */
package com.ibm.event.example

import org.apache.spark.sql.types._
import org.apache.spark.sql.ibm.event.EventSessionUtil

import com.ibm.event.catalog._
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.hive.ibm.event.EventHiveContext
import org.apache.spark.sql.Row
import org.apache.spark.{SparkConf, SparkContext}

/**
 * test driver for scala APIs
 */
object HiveSQLTest {
  def main(args: Array[String]): Unit = {

    // create context
    var context: EventContext = null
    //create database
    val dbname: String =  "HIVEDB" 
    // set connection properties
    ConfigurationReader.setEventUser("admin")
    // User, password and endpoints are set before the first EventContext call below.
    ConfigurationReader.setEventPassword("<password>")
    ConfigurationReader.setConnectionEndpoints("localhost:5555")

    val tabName = "indexedTab1a"

    try {
    	// cleanup: drop database if exists
    	try {
    		// A failure here is only printed, so the run goes on to create the database even when
    		// no old one could be dropped.
    		EventContext.dropDatabase(dbname)
    	} catch {
    		case exc: Exception =>
    		println("######### ERROR in drop DB ########")
    	}

    	println("Before create DB")
   	// create the database and establish the OLTP context for the test driver
    	context = EventContext.createDatabase(dbname)
    	println("\ndropped and created database " + dbname 
                + " and established OLTP context")

    	//create or open the database
    	val error = context.openDatabase()
    	// An error comes back as a defined Option; the run continues whether or not it is set.
    	if (error.isDefined) println(s"error while opening database: ${error.get}")
    	else println("database opened successfully")

    	println("Creating indexedTab1a table...")
    	// All six columns are non-nullable; the second list names userId, categoryId and seqId,
    	// while the first names userId alone.
    	val idxTab1aCR = TableSchema(tabName, 
			       StructType(Array(StructField("categoryId",IntegerType, false),
					       StructField("productName", StringType, false),
					       StructField("boolfield", BooleanType, false),
					       StructField("duration", IntegerType, false),
					       StructField("seqId", LongType, false),
					       StructField("userId", LongType, false)
			       )),
  		Seq("userId"),Seq("userId","categoryId","seqId"))

    	println(idxTab1aCR)
    	val rescreate = context.createTable(idxTab1aCR)
    	if (rescreate.isDefined) println(s"Error while creating table ${idxTab1aCR.tableName}\n: " + rescreate.get)
    	else println(s"Table ${idxTab1aCR.tableName} successfully created.")

    	//get context on the database
    	context = EventContext.getEventContext(dbname)
    	// The context is fetched again by database name before the table is looked up.
    	val idxTab1a  = context.getTable("indexedTab1a")

    	// single row inserts
    	for (i <- 1 to 3) {
    		// Three i values times three uid values give nine rows; for i=2, uid=100 the row has
    		// duration 200, seqId 2 and userId 100, so no two rows share userId, categoryId and
    		// seqId.
    		for (uid <- 99 to 101) {
    			val row = Row(765, "shoe",false, i*uid, i.toLong , uid.toLong )
    			println(s"Insert row ${i} which contains: " + row)
    			val result1 = context.insert(context.getTable(idxTab1a.tableName), row)
    			if (result1.failed()) {
    				println("single row insert failed: " + result1)
    			} else {
    				// Only the first 25 characters of the result text are printed.
    				val resStr = result1.toString.slice(0,25)
    				println(resStr)
    				println("Row " + i + " successfully inserted into " + idxTab1a.tableName)
    			}
    		}
    	}
      // close context again
      EventContext.cleanUp()

      // start tests now
      // Spark conf
      val conf = new SparkConf()
        .setAppName("HiveSQLTest")
        .setMaster(Option(System.getenv("MASTER")).getOrElse("local"))
        .set("spark.sql.catalogImplementation", "hive")
      // get spark context and event session
      val sc: SparkContext = new SparkContext(conf)
      val hctx = new EventHiveContext(sc, dbname)
      val blusparkSession: EventSession = hctx.getSession()
      blusparkSession.setSQLConfString("spark.sql.catalogImplementation", "hive")
      println("After the sparkcontext setup")

      blusparkSession.openDatabase()
      println("The schema version found with the node and db zk message is "+EventSessionUtil.getSchemaVersion)
      // load event table into the session
      val table = blusparkSession.loadEventTable(tabName)
      // The view lets the SQL below refer to the table by tabName.
      table.createOrReplaceTempView(tabName)
      println("Querying")
      println("Tabscan")
      val resultstab = blusparkSession.sql(s"SELECT * FROM $tabName")
      resultstab.show(1000)
      val seq = List(1, 2, 3)
      // Wrapping each Int in Tuple1 gives createDataFrame a one-column schema, named _1.
      val newList = seq.map(Tuple1(_))
      val df = blusparkSession.createDataFrame(newList).toDF()
      df.createOrReplaceTempView("DZTAB")
      val resultsHive = blusparkSession.sql("select * from DZTAB")
      resultsHive.show()

      // done
      sys.exit()
    } catch {
      // Message and stack trace are printed before exiting with status 1.
      case exc: Exception => println("EXCEPTION: attempting to exit...");
        println(exc.getMessage)
        println(exc.getStackTrace.mkString("\n"))
        sys.exit(1)
    }
  }
}
