/*
 * Starts a Hive Thrift JDBC server over a Spark session bound to a database found through
 * ZooKeeper, then keeps that server's temp views in step with the table catalog. main parses flags
 * with process, opens a timestamped log file, builds the Spark session and polls getZKDatabaseName
 * until a name appears. It then starts the server with custom authentication handled by the
 * ThriftHandler class and calls testDBHealthAndRefrsh every timedelay milliseconds until a refresh
 * throws. Authenticate checks credentials with curl against an HTTP endpoint, and its first
 * success runs checkHiveSetup, which picks a database and does the first refresh. The object's
 * vars (hiveContext, eventContext, schemaVersion, tableMap, logHandle) are shared by all these
 * paths.
 */
package com.ibm.event.thrift

import java.io.{ByteArrayInputStream, PrintWriter}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.sql.{Connection, DriverManager}
import java.util.Calendar
import javax.security.sasl.AuthenticationException

import org.apache.hive.service.auth.PasswdAuthenticationProvider
import org.apache.spark.sql.hive.ibm.event.EventHiveContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.hive.thriftserver.ibm.event.EventHiveThriftServer2
import org.json4s._
import org.json4s.jackson.JsonMethods._

import com.ibm.event.oltp.EventContext
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.catalog.ResolvedTableSchema

import com.ibm.event.coordination.ZkUtil
import com.ibm.event.coordination.ZkCoordinator
import com.ibm.event.coordination.Database
import com.ibm.event.coordination.Manager

object ThriftHandler {

  val driverName: String = "org.apache.hive.jdbc.HiveDriver"
  /**
   * Replaced twice: main sets it from ZooKeeper before the server starts, and checkHiveSetup sets
   * it to the first name returned by EventContext.getNamesOfDatabases.
   */
  var dbName: String = "TESTDB"
  var connectionString: String = "localhost:5555"
  var zkconnectionString: String = "127.0.0.1:2181"
  var thriftip: String = "localhost"
  var thriftport: String = "12015"
  /**
   * In milliseconds. The refresh loop sleeps this long per pass, and the ZooKeeper wait sleeps
   * 10000 more, so the default waits 70000 ms between database lookups.
   */
  var timedelay: Int = 60000
  /**
   * Starts at -1, so the first refresh rebuilds the views unless the session itself reports -1.
   */
  var schemaVersion: Long = -1
  /**
   * Null until main opens the log file, so checkHiveSetup, testDBHealthAndRefrsh and
   * testThriftServerHealth need main to have run first.
   */
  var logHandle: PrintWriter = null
  var logdir: String = ""
  var thriftLocal: Boolean = false
  /**
   * Written only inside the lock but read without it by main's refresh loop, hence volatile.
   */
  @volatile var setupHive: Boolean = false
  var hiveContext: EventHiveContext = null
  var eventContext: EventContext = null
  var eventUser: String = "admin"
  var eventPassword: String = "password"

  /**
   * Maps each table registered as a temp view to its schema's toString, which
   * testDBHealthAndRefrsh compares to spot new, changed and dropped tables.
   */
  val tableMap = scala.collection.mutable.Map[String, String]()
  private val schemaVersionLock = new Object

  private def getThriftLock(): Object = {
    return schemaVersionLock
  }

  /**
   * Runs the one-time setup under the shared lock, so concurrent logins do it at most once. It
   * needs hiveContext to be set already, which main does only after the server starts. Otherwise
   * the health check throws, the error is rethrown as "Error in Hive setup", and setupHive stays
   * false so a later call tries again.
   */
  def checkHiveSetup(user: String, password: String): Unit = {

    getThriftLock.synchronized {
      if (!setupHive) {

        // Empty strings leave the configured credentials unchanged.
        if (user.nonEmpty) ConfigurationReader.setEventUser(user)
        if (password.nonEmpty) ConfigurationReader.setEventPassword(password)
        ConfigurationReader.setConnectionEndpoints(connectionString)

        try {
          val readTimeout = 10000
          val dblist: Iterator[String] =
            EventContext.getNamesOfDatabases(readTimeout)
          // Returns without setting setupHive, so the next successful login repeats the lookup.
          if (dblist.hasNext == false) {
            logHandle.println(
              getTimestampStr + "Could not find a DB to connect to so abort thrift server launch")
            println(
              getTimestampStr + "Could not find a DB to connect to so abort thrift server launch")
            logHandle.flush()
            getThriftLock().notifyAll()

            return
          }

          // Only the first listed database is used.
          dbName = dblist.next()
          logHandle.println(
            getTimestampStr + "The DB we have found to start the thrift server is = " + dbName)
          println(
            getTimestampStr + "The DB we have found to start the thrift server is = " + dbName)
          eventContext = EventContext.getEventContext(dbName)

          // do a health check and force a refresh
          testDBHealthAndRefrsh(hiveContext, eventContext)
          // Set only after the refresh succeeds; this is what lets main's loop start refreshing.
          setupHive = true
        } catch {
          // Only the message is kept, so the original stack trace is lost to the caller.
          case e: Exception =>
            throw new Exception("Error in Hive setup : " + e.getMessage())
        }
      }
      // Wakes any thread waiting on the lock, whether setup succeeded or was already done.
      getThriftLock().notifyAll()
    }
  }

  /**
   * Returns the name of the first database whose individual lookup succeeds, or "" when there is
   * none, which main treats as "not created yet". If the coordinator cannot be reached or its list
   * read, this throws a generic exception with a fixed message.
   */
  def getZKDatabaseName(): String = {
    var databaseName = ""
    var zkCoordinator: ZkCoordinator = null
    try {
      zkCoordinator =
        new Manager(new ZkUtil().getZKEnsemble()).getDirectZKCoordinator
    } catch {
      case e: Exception => {
        println("Issue with event store database setup")
        throw new Exception("Issue with event store database setup")
      }
    }

    var zkdbList: Array[Database] = Array.empty[Database]
    try {
      zkdbList = zkCoordinator.getDatabases
    } catch {
      case e: Exception => {
        println("Issue with event store database name")
        throw new Exception("Issue with event store database name")
      }
    }

    // After a name is found, later entries are skipped; a failed lookup is ignored so the next
    // entry is tried.
    zkdbList.foreach { db =>
      if (databaseName.isEmpty) {
        try {
          databaseName = zkCoordinator.getDatabase(db.getName).getName
        } catch {
          case e: Exception => {}
        }
      }
    }

    databaseName
  }

  def main(args: Array[String]): Unit = {

    val timestr = Calendar.getInstance.getTime.toString
    // Spaces become underscores and colons become hyphens, so the clock text can form part of a
    // file name.
    val filename = "eventstore-thrift.log." + timestr
      .replace(" ", "_")
      .replace(":", "-")
    println(
      getTimestampStr + "Start of EventStore Thrift Server Handler and logging to file " + filename)

    val commandLine = args.toList
    // Bad flags end the process with exit status 0.
    if (process(commandLine) == false) {
      println("Bad input command line: " + commandLine)
      println("PRINT COMMAND INFO")
      sys.exit()
    }
    // check that the log directory exists
    try {
      // A missing directory is only reported; opening the log file below then throws, outside any
      // handler.
      if (!logdir.isEmpty) {
        if (Files.exists(Paths.get(logdir)) == false) {
          println(getTimestampStr + "Log directory does no exist " + logdir)
        } else {
          println(getTimestampStr + "Log dir exists; " + logdir)
        }
        // The trailing slash lets logdir + filename form a path; an empty logdir leaves the file
        // in the working directory.
        logdir = logdir + "/"
      }
    } catch {
      case e: Exception => {
        println(
          getTimestampStr + "Error in handling the log directory " + logdir + " with message " + e.getMessage)
      }
    }

    logHandle = new PrintWriter(logdir + filename)
    logHandle.println(
      getTimestampStr + "Start of EventStore Thrift Server Handler and logging to file " + logdir + filename)
    logHandle.println(
      getTimestampStr + "Inputs used for thrift server: iconnectionString= " + connectionString + " zk connection string = " + zkconnectionString + " thriftip= " + thriftip + " thriftport= " + thriftport + " timedelay= " + timedelay + " logdir= " + logdir)
    println(
      getTimestampStr + "Inputs used for thrift server: iconnectionString= " + connectionString + " thriftip= " + thriftip + " thriftport= " + thriftport + " timedelay= " + timedelay + " logdir= " + logdir)
    logHandle.flush()

    // Only logged; startup continues with the empty value.
    if (thriftip.isEmpty() || thriftport.isEmpty()) {
      logHandle.println(
        getTimestampStr + "Either dbName, thirftip or thriftport are empty")
      println(
        getTimestampStr + "Either dbName, thirftip or thriftport are empty")
    }
    //create spark context
    val sparkSession = SparkSession
      .builder()
      .master(Option(System.getenv("MASTER")).getOrElse("local[3]"))
      .appName("ThriftLauncher")
      .config("spark.sql.hive.thriftServer.singleSession", "true")
      .config("spark.sql.caseSensitive", "true")
      .enableHiveSupport()
      .getOrCreate()

    val sc = sparkSession.sparkContext
    try {

      // get the database name from zookeper
      ConfigurationReader.setZkConnectionEndpoints(zkconnectionString)
      println(" zk endpoints " + zkconnectionString)

      println(" waiting for create database ")
      // Blocks startup until a database exists in ZooKeeper.
      dbName = getZKDatabaseName()
      while (dbName.isEmpty) {
        Thread.sleep(timedelay + 10000)
        dbName = getZKDatabaseName()
      }

      println("database name from ZK : " + dbName)

      val sql = new EventHiveContext(sc, dbName)
      val sqlContext = sql.getSession()

      // These settings are applied to both the session and the context before the server is
      // started below; singleSession, static since Spark 3, only to the session.
      sqlContext.setSQLConfString("spark.sql.hive.thriftServer.singleSession",
                                  "true")
      // Port and bind host come from -thriftport and -thriftip.
      sqlContext.setSQLConfString("hive.server2.thrift.port", thriftport)
      sqlContext.setSQLConfString("hive.server2.thrift.bind.host", thriftip)
      sqlContext.setSQLConfString("spark.sql.caseSensitive", "true")

      sql.setConf("hive.server2.thrift.port", thriftport)
      sql.setConf("hive.server2.thrift.bind.host", thriftip)
      sql.setConf("spark.sql.caseSensitive", "true")
      // JDBC logins go through Authenticate below, whose first success runs checkHiveSetup. Hive
      // reads the provider class from a new HiveConf, that is from the system properties.
      sql.setConf("hive.server2.authentication", "CUSTOM")
      // classOf gives the companion class rather than the object, so Hive instantiates the
      // PasswdAuthenticationProvider defined below.
      System.setProperty("hive.server2.custom.authentication.class", classOf[ThriftHandler].getName)

      // first start the thrift server
      EventHiveThriftServer2.startWithContext(sql)

      // Assigned only after the server is up; checkHiveSetup and the refresh loop read it from
      // here.
      hiveContext = sql
      logHandle.flush()

      // this would have already been done if the user ran Authenticate first
      if (thriftLocal) {
        // With -thriftlocal, setup runs at once with the -user and -password values instead of
        // waiting for a JDBC login.
        checkHiveSetup(eventUser, eventPassword)
      }

      logHandle.println(getTimestampStr + "Ran start thrift server")
      println(getTimestampStr + "Ran start thrift server")
      logHandle.flush()

      // loop to process schema changes until a refresh fails
      var exitstr: String = ""
      println(" calling testDBHealthAndRefrsh........")
      // Passes do nothing until setupHive is true, and the loop ends only when a refresh throws.
      while (!exitstr.equals("exit")) {
        Thread.sleep(timedelay)
        if (setupHive) {
          try {
            testDBHealthAndRefrsh(hiveContext, eventContext)
          } catch {

            case e: Exception => {
              println(
                " testDBHealthAndRefrsh() error : " + e.getMessage())
              exitstr = "exit"
            }
          }
        }
      }
    } catch {
      // Any failure during startup or the ZooKeeper wait is logged and ends the process with
      // status 1.
      case e: Exception => {
        logHandle.println(
          getTimestampStr + "EXCEPTION: attempting to exit..." + e.getMessage())
        logHandle.println(getTimestampStr + e.getStackTrace)
        logHandle.flush()
        logHandle.close()
        println(
          getTimestampStr + "EXCEPTION: attempting to exit..." + e.getMessage())
        e.printStackTrace()
        sys.exit(1)
      }
    }

    // Reached only after a refresh failure ends the loop; this exit uses status 0.
    EventContext.cleanUp()

    sys.exit()
  }

  /**
   * Consumes the list recursively, each flag taking the following value except -thriftlocal. It
   * returns false on an unknown flag, a flag with no value, or a non-integer -t, since toInt's
   * exception is caught. For example, List("-t", "500", "-thriftlocal") sets timedelay to 500 and
   * thriftLocal to true, then returns true on the empty tail.
   */
  def process(args: List[String]): Boolean = {
    if (args.isEmpty) true
    else
      try {
        args match {
          case "-c" :: connectionString :: tail => {
            this.connectionString = connectionString
            println(
              getTimestampStr + "Found connection string " + this.connectionString)
            process(tail)
          }
          case "-user" :: eventUser :: tail => {
            this.eventUser = eventUser
            println(getTimestampStr + "Found User Name " + this.eventUser)
            process(tail)
          }
          case "-password" :: eventPassword :: tail => {
            this.eventPassword = eventPassword
            // Unlike the other flags, the password is not echoed.
            process(tail)
          }
          case "-thriftip" :: ip :: tail => {
            this.thriftip = ip
            println(getTimestampStr + "Thrift IP = " + this.thriftip)
            process(tail)
          }
          case "-thriftport" :: port :: tail => {
            this.thriftport = port
            println(getTimestampStr + "Thrift port = " + this.thriftport)
            process(tail)
          }
          case "-t" :: tdelay :: tail => {
            this.timedelay = tdelay.toInt
            println(getTimestampStr + "Time delay: " + this.timedelay)
            process(tail)
          }
          case "-logdir" :: dirname :: tail => {
            // An empty value keeps the earlier logdir.
            if (!dirname.isEmpty()) {
              this.logdir = dirname
            }
            println(getTimestampStr + "Log directory is: " + this.logdir)
            process(tail)
          }
          case "-thriftlocal" :: tail => {
            this.thriftLocal = true
            process(tail)
          }
          case "-z" :: connectionString :: tail => {
            this.zkconnectionString = connectionString
            println(
              getTimestampStr + "Found zk connection string " + this.zkconnectionString)
            process(tail)
          }
          case _ => false
        }
      } catch {
        case e: Exception => {
          println(
            getTimestampStr + "######### ERROR in command line ######## " + e.getMessage())
          e.printStackTrace()
          false
        }
      }
  }

  /**
   * Throws if either context or the session is missing. Otherwise it does work only when the
   * session's schema version differs from the last one seen. It then reloads each new or changed
   * table as a temp view and drops views for tables no longer listed.
   */
  def testDBHealthAndRefrsh(eventHive: EventHiveContext,
                            eventContext: EventContext): Unit = {

    if ((eventHive == null) || (eventHive.getSession() == null) || (eventContext == null)) {
      var e = new Exception("Issue with hive context and event session setup")
      throw e
    }

    val eventSession = eventHive.getSession()
    val newSchemaVersion = eventSession.getSchemaVersion
    if (schemaVersion != newSchemaVersion) {
      schemaVersion = newSchemaVersion
      logHandle.println(
        getTimestampStr + "Change in schemaversion = " + schemaVersion)
      println(
        getTimestampStr + "Change in schemaversion = " + schemaVersion)
      // Mapping a mutable Map builds a new one, so removing names from this copy leaves tableMap
      // intact. Whatever is left after the loop names tables that were not listed.
      val notExistTableMap = tableMap.map(t => (t._1, ""))

      val tableAndSchemaList: Iterator[(String, ResolvedTableSchema)] =
        eventContext.getTableNamesAndSchemas
      // examine each table
      tableAndSchemaList.foreach(
        tableAndSchema => {
          val tableName: String = tableAndSchema._1
          logHandle.println("Current table: " + tableName)
          println("Current table: " + tableName)
          val tableStruct: ResolvedTableSchema = tableAndSchema._2
          val tableSchema: String = tableStruct.toString()

          // A table counts as unchanged only when its schema text matches the stored text exactly.
          if (tableMap.contains(tableName) && tableMap(tableName).equals(
                tableSchema)) {
            // the table has not changed so no need to do anything
            notExistTableMap.remove(tableName)
            logHandle.flush()
          } else {
            // there is new table or a change in an existing table
            logHandle.println("Found a new or changed table")
            println("Found a new or changed table")
            if (tableMap.contains(tableName)) {
              // there has been a change in the table
              logHandle.println("Table existed")
              println("Table existed")
              logHandle.flush()
              // A changed table is refreshed before its view is replaced; a new table skips this.
              eventHive.refreshTable(tableName)
            }

            // createOrReplaceTempView swaps the view in place, so queries against the name keep
            // working across the change.
            val tabDF = eventSession.loadEventTable(tableName)
            tabDF.createOrReplaceTempView(tableName)

            // set up the dictionary table to contain the new schema
            tableMap(tableName) = tableSchema
            // set flag to show that we have already handled this table
            notExistTableMap.remove(tableName)

            logHandle.flush()
          }
        }
      )

      println("Remove dropped tables:")
      // delete the tables that no longer exist
      notExistTableMap.foreach(
        pair => {
          var tableName = pair._1
          logHandle.println("Tablename = " + tableName)
          println("Tablename = " + tableName)
          tableMap.remove(tableName)

          logHandle.flush()
          eventSession.catalog.dropTempView(tableName)
        }
      )

      println("Final current tableMap:")
      // list the remaining tables
      tableMap.foreach(
        pair => {
          var tableName = pair._1
          logHandle.println("Table: " + tableName)
          println("Table: " + tableName)
        }
      )

      logHandle.flush()
      logHandle.println(getTimestampStr + "Done re-setting up tables")
      println(getTimestampStr + "Done re-setting up tables")
    }
    logHandle.flush()
  }

  /**
   * Opens and closes a JDBC connection to thriftip:thriftport/default. On failure it logs, closes
   * logHandle and rethrows the exception.
   */
  def testThriftServerHealth(thriftUser: String,
                             thriftPassword: String): Unit = {
    var con: Connection = null
    try {
      con = DriverManager.getConnection(
        "jdbc:hive2://" + thriftip + ":" + thriftport + "/default",
        thriftUser,
        thriftPassword)
    } catch {
      case e: Exception =>
        logHandle.println(
          getTimestampStr + "The thriftserver is NOT healthy" + e.getMessage)
        logHandle.println(getTimestampStr + e.getStackTrace)
        logHandle.flush()
        logHandle.close()
        println(
          getTimestampStr + "The thriftserver is NOT healthy" + e.getMessage)
        println(getTimestampStr + e.getStackTrace)
        e.printStackTrace
        throw e
    } finally {
      if (con != null) {
        con.close()
      }
    }
    logHandle.flush()
  }

  def getTimestampStr(): String = {
    // The trailing space separates the time from the message it prefixes.
    return Calendar.getInstance.getTime.toString + " "
  }
}

/**
 * Password authentication provider for the thrift server that validates
 * users against the security service's validateAuth endpoint.
 */
class ThriftHandler extends PasswdAuthenticationProvider {
  val strSuccess: String = "success"
  var host: String = ""
  var port: String = ""

  @throws[AuthenticationException]
  override def Authenticate(user: String, password: String): Unit = {
    host = ConfigurationReader.securityHostname()
    port = ConfigurationReader.securityPort()
    if (host.isEmpty())
      host = scala.util.Properties
        .envOrElse("INTERNAL_NGINX_SVC_SERVICE_HOST", "")
    if (port.isEmpty())
      port = scala.util.Properties
        .envOrElse("INTERNAL_NGINX_SVC_SERVICE_PORT_HTTP", "")

    if (host.isEmpty() || port.isEmpty())
      throw new AuthenticationException(
        "Thrift: Error validating user: missing host address: host=" + host + " port=" + port)

    // Empty credentials are rejected before any network call.
    if (user.isEmpty() || password.isEmpty())
      throw new AuthenticationException("Thrift: Error validating user")

    // arguments are passed separately so user input cannot add curl options;
    // the credentials are handed to curl as a config on stdin so they do not
    // appear on its command line
    val credentialConfig: String =
      "user = \"" + quoteCurlConfigValue(user + ":" + password) + "\"\n"
    // !! returns curl's standard output and throws if curl exits with a nonzero status.
    val res: String =
      (scala.sys.process.stringSeqToProcess(
        Seq("curl", "-s", "-K", "-", "-X", "GET",
          "http://" + this.host + ":" + this.port + "/v1/preauth/validateAuth"))
        #< new ByteArrayInputStream(
          credentialConfig.getBytes(StandardCharsets.UTF_8))).!!
    implicit val formats = DefaultFormats
    val obj = parse(res)

    // extract throws if the field is missing or not a string, so a malformed reply fails the
    // login.
    val msgCode = (obj \ "_messageCode_").extract[String]
    if (msgCode == strSuccess) {
      println(" Event Store Authentication successful!")
      // Only the first successful login does the setup; later ones take the lock, see setupHive
      // and return.
      ThriftHandler.checkHiveSetup(user, password)
    } else {
      // Both fields are read only on failure and go into the message sent back to the client.
      val code = (obj \ "_statusCode_").extract[Int]
      val msg = (obj \ "message").extract[String]
      throw new AuthenticationException(
        "Thrift:Error validating user: code=" + code + " (" + msgCode + "): " + msg)
    }
  }

  /**
   * Backslashes are escaped first, so the backslashes added for quotes and control characters are
   * not doubled. For example, a"b becomes a\"b, and a tab becomes \t.
   */
  private def quoteCurlConfigValue(value: String): String = {
    value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\n", "\\n")
      .replace("\r", "\\r")
      .replace("\t", "\\t")
  }
}
