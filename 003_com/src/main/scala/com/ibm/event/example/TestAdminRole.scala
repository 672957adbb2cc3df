/**
  * Runs a single admin command against the Event test database.
  *
  * Arguments: <user> <password> <cmd> [<engine endpoints>]
  */
package com.ibm.event.example

import java.nio.charset.Charset
import java.sql.{Date, Timestamp}

import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

import scala.concurrent.duration.Duration
import scala.concurrent.Await
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

object TestAdminRole {

  /**
   * The shared scala.util.Random singleton is seeded once from the wall clock, so every run
   * produces different rows; the public seed value can be printed to replay a run.
   */
  private val rand = scala.util.Random
  val seed = System.currentTimeMillis
  rand.setSeed(seed)

  // random Long taken from a random Int
  private def getRandomLongValue(): Long = {
    // Widening an Int keeps values within the Int range, for example -7 becomes -7L, so a
    // generated Long never exceeds 2147483647 in magnitude.
    rand.nextInt().toLong
  }

  /**
   * Maps each schema field, in order, to one random value, so position i of the Row matches field
   * i of the schema.
   */
  private def generateRow(schema: StructType): Row = {
    val fields = schema.fields
    val values = fields.map { field =>
      val dt = field.dataType
      dt match {
        case IntegerType => {
          rand.nextInt()
        }
        case ByteType => {
          // Byte columns always receive null.
          null
        }
        case StringType => {
          // generate a random string and encode to UTF8 format
          val v = rand.alphanumeric.take(rand.nextInt(10)).mkString("")
          var bytes = v.getBytes(Charset.forName("UTF8"))
          new String(bytes)
        }
        case BooleanType => {
          rand.nextBoolean()
        }
        case FloatType => {
          rand.nextFloat()
        }
        case ShortType => {
          rand.nextInt().toShort
        }
        case DoubleType => {
          rand.nextDouble()
        }
        case LongType => {
          // even values become null
          val v = getRandomLongValue()
          // About half of the Long values become null: 42 yields null, while 43 or -43 is kept.
          if (v % 2 == 0)
            null
          else
            v
        }
        case DateType => {
          // Milliseconds from the epoch; a negative Int gives a date before 1970.
          new Date(rand.nextInt())
        }
        case TimestampType => {
          new Timestamp(Math.abs(rand.nextInt()))
        }
        case _ => {
          // Any type without a case here, such as a decimal or array field, stops generation with
          // an exception naming the field.
          throw new Exception(s"Unhandled type $field")
        }
      }
    }
    Row.fromSeq(values)
  }

  /**
   * Range.map is strict, so all rows are built before the iterator is returned.
   */
  private def getRowGeneratorIterator(schema: StructType, length: Int): Iterator[Row] =
    (0 until length).map(i => generateRow(schema)).iterator

  /* delete Event database */
  def dropDataBase(dbName: String): Unit = {
    // On failure errorExit ends the process, so the cleanup and success message after the catch
    // run only when no exception occurs.
    try {
      val result = EventContext.dropDatabase(dbName)
      if (result.isDefined) {
        println(result.map(e => sys.error(e.toString)))
      }
    } catch {
      case e: java.lang.Exception => {
        println("cmd: dropDataBase failed with exception")
        println(e.getMessage)
        errorExit
      }
      // ExceptionInInitializerError is an Error, not an Exception, so the first case does not
      // catch it.
      case err: java.lang.ExceptionInInitializerError => {
        println("cmd: dropDataBase failed with exception")
        if (err.getMessage != null) {
          println("Error message: " + err.getMessage)
        }
        if (err.getException.getMessage != null) {
          println("Exception message: " + err.getException.getMessage)
        }
        if (err.getException.getCause != null) {
          println("Cause: " + err.getException.getCause.getMessage)
        }
        errorExit
      }
      // Catches every remaining Throwable. Unlike the other cases, it prints no message.
      case other: Throwable => {
        println("cmd: dropDataBase failed")
        errorExit
      }
    }
    EventContext.cleanUp()
    println("cmd: dropDataBase run succesfully")
  }

  /* create Event database */
  def createDataBase(dbName: String): Unit = {
    // Only Exceptions are caught here. Errors propagate to main.
    try {
      EventContext.createDatabase(dbName)
      println(s"cmd: createDataBase $dbName run succesfully");
    } catch {
      case e: java.lang.Exception => {
        println(e.getMessage)
        errorExit
      }
    }
  }

  /* drop Event test table */
  def dropTable(tableName: String, dbName: String): Unit = {
    val eventCtx = EventContext.getEventContext(dbName)
    // Exceptions are printed but do not end the process, so reset continues to its select step
    // after a failed drop.
    try {
      val result = eventCtx.dropTable(tableName)
      if (result.isDefined) {
        printf("cmd: droptable %s failed\n", tableName)
        println(result.map(e => sys.error(e.toString)))
      } else {
        printf("cmd: droptable %s successful\n", tableName)
      }
    } catch {
      case e: java.lang.Exception => {
        println(e.getMessage)
      }
    }
  }

  /* create Event test table */
  def createTable(tableName: String, dbName: String, schema: TableSchema): Unit = {
    val eventCtx = EventContext.getEventContext(dbName)
    try {
      val result = eventCtx.createTable(schema)
      if (result.isDefined) {
        printf("cmd: createTable %s failed\n", tableName)
        println(result.map(e => sys.error(e.toString)))
      } else {
        printf("cmd: createTable %s successful\n", tableName)
      }
    } catch {
      case e: java.lang.Exception => {
        println(e.getMessage)
        errorExit
      }
    }
  }

  /* Ingest *batchSize* records into Event test table */
  def ingest(tableName: String, dbName: String, schema: TableSchema): Unit = {
    // ingestion constants
    val batchSize = 1024

    // The context, the table reference and the generated rows must all come from the same dbName
    // and schema, because batchInsertAsync inserts by position.
    val eventCtx = EventContext.getEventContext(dbName)
    // get a ref of table for future ref
    val tableRef = eventCtx.getTable(tableName)

    // generate events
    val objectEvents = getRowGeneratorIterator(schema.schema, batchSize)

    // insert events
    val futureResult = eventCtx.batchInsertAsync(tableRef, objectEvents.toIndexedSeq)
    println("Waiting for async ingestion results")
    // Blocks with no timeout until the asynchronous batch of 1024 rows completes.
    val result = Await.result(futureResult, Duration.Inf)

    // A failed batch only prints a message and returns, so main still exits with status 0.
    if (result.failed()) {
      println(s"cmd: ingestion failed")
      return
    }
    println(s"cmd: ingestion successful")
  }

  /* Query records in Event test table */
  def select(tableName: String, dbName: String, schema: TableSchema): Unit = {
    try {
      val conf = new SparkConf()
      // The Spark master comes from the MASTER environment variable, falling back to local[*] when
      // it is unset.
      val sc = new SparkContext(
        conf.setAppName("TestAdminRole")
            .setMaster(Option(System.getenv("MASTER")).getOrElse(
              "local[*]")))
      val ses = new EventSession(sc, dbName)
      ses.openDatabase()

      // Sets the query read option to "snapshot" before the table is loaded.
      ses.setQueryReadOption("snapshot")
      val df = ses.loadEventTable(tableName)
      // Registering the view under the table name lets the SQL below refer to it by that name.
      df.createOrReplaceTempView(tableName)

      // issue query via Spark engine
      val sqlDF = ses.sql(s"SELECT * FROM $tableName")
      // Shows up to 50 rows without truncating column values.
      sqlDF.show(50, false)
      // collect pulls every row to the driver, then prints only the first column of each row.
      sqlDF.collect().foreach(t => println(s"Row: ${t(0)}"))
    } catch {
      case e: java.lang.Exception => {
        println(s"cmd: select failed $e")
        println(e.getMessage)
        errorExit
      }
    }
  }

  /**
   * Cleans up here because sys.exit stops the process before main's own cleanup can run.
   */
  def errorExit(): Unit = {
    EventContext.cleanUp()
    sys.exit(1)
  }

  def main(args: Array[String]) {

    // At least three arguments are required. A fourth, if present, sets the endpoints, and any
    // further arguments are ignored.
    if (args.length < 3) {
      System.err.println(
        "Requires <user> <password> <cmd>")
      System.exit(1)
    }

    val Array(user, password, command) = args.take(3)

    // Event table specifics
    val dbName = "telcoDB"
    val tableName = "CDR"
    // device_id and customer_id form the primary key, and device_id is also the sharding column.
    val schema = TableSchema(tableName,
      StructType(Array(
        StructField("device_id", IntegerType, true),
        StructField("customer_id", LongType, true),
        StructField("date", TimestampType, true),
        StructField("energy", ByteType, true),
        StructField("temperature", StringType, true),
        StructField("email", FloatType, true)
      )),
      shardingColumns = Seq("device_id"),
      pkColumns = Seq("device_id", "customer_id")
    )

    // cmd constants
    val cmdDropDatabase = "dropDB"
    val cmdCreateDatabase = "createDB"
    val cmdCreateTable = "createTable"
    val cmdDropTable = "dropTable"
    val cmdIngest = "ingest"
    val cmdSelect = "select"
    val cmdReset = "reset"

    // user constants
    val defaultUser = "DEFAULT_USER"

    // set credentials in configuration for general use
    ConfigurationReader.setEventUser(user)
    // Credentials are stored before any command runs, because every EventContext call below
    // depends on them.
    ConfigurationReader.setEventPassword(password)

    // connection endpoint: the fourth argument, else the one the configuration holds
    if (args.length > 3) ConfigurationReader.setConnectionEndpoints(args(3))

    try {
      // execute given cmd
      if (command == cmdDropDatabase) {
        dropDataBase(dbName)
      } else if (command == cmdCreateDatabase) {
        createDataBase(dbName)
      } else if (command == cmdCreateTable) {
        createTable(tableName, dbName, schema)
      } else if (command == cmdDropTable) {
        dropTable(tableName, dbName)
      } else if (command == cmdIngest) {
        ingest(tableName, dbName, schema)
      } else if (command == cmdSelect) {
        select(tableName, dbName, schema)
      } else if (command == cmdReset) {
        // Reset does nothing when the user is DEFAULT_USER. Otherwise it drops the table and then
        // runs a select against it.
        if (user != defaultUser) {
          dropTable(tableName, dbName)
          select(tableName, dbName, schema)
        }
      }
    }

    // Also reached when the command matches none of the constants, so an unknown command ends with
    // status 0 and no output.
    EventContext.cleanUp()
    sys.exit(0)
  }
}
