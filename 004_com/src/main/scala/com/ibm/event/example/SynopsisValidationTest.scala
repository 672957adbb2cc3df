/*
 * Command-line driver that opens a named event database, starts a Spark context on it, and checks
 * each of its tables in turn. Connection credentials and endpoints come from the arguments and are
 * set on ConfigurationReader before the database is opened. For every table, it loads the table,
 * registers it as a temporary view, runs a query over it, and hands both contexts to
 * SynopsisValidation. The process ends with exit code 0 only when every table passes.
 */
package com.ibm.event.example

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.ibm.event.EventSession

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

object SynopsisValidationTest {

  private final val usageMessage = ""
  private final val exceptionMessagePrefix = ""
  private final val openDatabaseFailedMessage = ""
  private final val appName = ""
  private final val sparkContextMessage = ""
  private final val masterEnvVariable = ""
  private final val initErrorMessagePrefix = ""
  private final val initErrorMessage = ""
  private final val runFailedMessage = ""
  private final val openDatabaseThrowableMessage = ""
  private final val causeMessagePrefix = ""

  // used when the master environment variable is not set
  private final val defaultMaster = ""

  private final val queryReadOption = ""
  private final val loadTableMessage = ""
  private final val queryPrefix = ""
  private final val firstDisabledConfig = ""
  private final val secondDisabledConfig = ""
  private final val thirdDisabledConfig = ""
  private final val enabledConfig = ""

  def main(args: Array[String]): Unit = {

    val debugFlag: Boolean = true
    // Any argument count other than five prints the usage text and exits with code 1 before any
    // connection is tried.
    if (args.length != 5) {
      System.err.println(usageMessage)
      System.exit(1)
    }

    // Positional order matters: name, prefix path, user, password, then connection endpoints.
    val Array(dbName, dbPrefixPath, eventUser, eventPassword, eventConnEndPoint) = args

    ConfigurationReader.setEventUser(eventUser)
    ConfigurationReader.setEventPassword(eventPassword)
    ConfigurationReader.setConnectionEndpoints(eventConnEndPoint)

    try {
      try {
        EventContext.openDatabase(dbName)
      } catch {
        case _: Exception =>
          println(openDatabaseFailedMessage)
          sys.exit(1)
        // ExceptionInInitializerError is an Error rather than an Exception, so it gets past the
        // first case and reaches this one. The catch-all Throwable case below takes any other
        // error.
        case e: ExceptionInInitializerError =>
          println(initErrorMessage)
          if (e.getMessage != null)
            println(initErrorMessagePrefix + e.getMessage)
          if (e.getException.getMessage != null)
            println(exceptionMessagePrefix + e.getException.getMessage)
          if (e.getException.getCause != null)
            println(causeMessagePrefix + e.getException.getCause.getMessage)
          sys.exit(1)
        case _: Throwable =>
          println(openDatabaseThrowableMessage)
          sys.exit(1)
      }

      println(sparkContextMessage)

      // The master URL is read from the environment variable, and defaultMaster is used when that
      // variable is unset.
      val conf = new SparkConf()
        .setAppName(appName)
        .setMaster(Option(System.getenv(masterEnvVariable)).getOrElse(defaultMaster))

      val sc = new SparkContext(conf)
      val sqlContext = new EventSession(sc, dbName)

      sqlContext.listTables().foreach { tableName =>
        sqlContext.setQueryReadOption(queryReadOption)
        println(loadTableMessage)
        val df = sqlContext.loadEventTable(tableName)

        println(df.schema)

        // The view is named after the table so that the query built as queryPrefix plus the table
        // name (for table T1, queryPrefix followed by "T1") resolves to it.
        df.createOrReplaceTempView(tableName)

        val query = queryPrefix + tableName
        val resultDF = sqlContext.sql(query)
        println(resultDF.queryExecution)
        resultDF.show(50)

        // getOrCreate returns the already active session if there is one, so these four options
        // are not guaranteed to take effect.
        val sparkSession = SparkSession
          .builder()
          .config(firstDisabledConfig, value = false)
          .config(secondDisabledConfig, value = false)
          .config(thirdDisabledConfig, value = false)
          .config(enabledConfig, value = true)
          .getOrCreate()

        val synopsisValidation = new SynopsisValidation
        val status = synopsisValidation.synopsisValidationMain(sc, sqlContext,
          dbName, tableName, dbPrefixPath, debugFlag)
        // A status of -1 ends the process at once with exit code -1, and the tables not yet
        // checked are skipped.
        if (status == -1) sys.exit(-1)
      }
      sys.exit(0)
    } catch {
      // Any Exception escaping the loop, including one thrown by the validation, prints the
      // failure message and exits with code 1.
      case e: Exception =>
        println(runFailedMessage)
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
    }
  }
}
