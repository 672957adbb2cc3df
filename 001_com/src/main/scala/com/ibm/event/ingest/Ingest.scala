/*
 * Reads command-line options into a Configuration, asks for a password unless test mode is on, and
 * passes the endpoints and credentials to ConfigurationReader. It then opens an EventContext for
 * the named database and hands the table, file, separator and batching settings to Utils.ingest.
 * Any exception is printed and turns into exit status 1, and EventContext.cleanUp runs in the
 * finally block whether or not the ingest succeeded.
 */
package com.ibm.event.ingest

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

/**
 * command line tool that ingests a CSV file into an Event Store table
 */
object Ingest extends App {

  /**
   * Used as the scopt program name, in the help header, in the failed-rows option text and in the
   * Configuration banner.
   */
  val APP_NAME = "ingest"
  val APP_VERSION = "1.0"

  /**
   * The null defaults belong to options the parser marks required, so a successful parse replaces
   * them; the others default to parallelism 1, 10000 rows per batch, "/tmp" and a comma.
   */
  case class Configuration(connstring: String = null,
                           user: String = null,
                           parallelism: Int = 1,
                           numrowsperbatch: Int = 10000,
                           dbname: String = null,
                           filename: String = null,
                           failedRowsDir: String = "/tmp",
                           tablename: String = null,
                           separator: Char = ',',
                           verbose: Boolean = false,
                           testmode: Boolean = false,
                           color: Boolean = false) {
    /**
     * Leaves out user, failedRowsDir, testmode and color, so the printed banner never shows the
     * user name.
     */
    override def toString: String = {
      s"\n$APP_NAME v$APP_VERSION\n\n" +
        s"Configuration: connstring=$connstring" +
        "\t" + s"parallelism=$parallelism" +
        "\t" + s"numrowsperbatch=$numrowsperbatch" +
        "\t" + s"dbname=$dbname" +
        "\t" + s"filename=$filename" +
        "\t" + s"tablename=$tablename" +
        "\t" + s"separator=$separator" +
        "\t" + s"verbose=$verbose"
    }
  }

  /**
   * Set only in the catch block and checked after finally, so cleanUp has already run before the
   * process exits with status 1.
   */
  var failed = false
  try {
    // parser for program arguments
    val parser = new scopt.OptionParser[Configuration](APP_NAME) {
      head(APP_NAME, APP_VERSION)
      help("help") text {
        "Usage message"
      }
      opt[String]('u', "user") required() action { (x, c) =>
        c.copy(user = x)
      } text {
        "Event Store user"
      }
      opt[String]('s', "separator") action { (x, c) =>
        // Keeps just the first character, so "-s ';,'" gives the separator ';'.
        c.copy(separator = x(0))
      } text {
        "field separator in each row (only the first character entered will be used)"
      }
      opt[Int]('n', "parallelism") action { (x, c) =>
        c.copy(parallelism = x)
      } text {
        "parallelism for ingest into Event Store"
      }
      opt[Int]('r', "numrowsperbatch") action { (x, c) =>
        c.copy(numrowsperbatch = x)
      } text {
        "number of rows per batch to ingest"
      }
      opt[String]('c', "connstring") required() action { (x, c) =>
        c.copy(connstring = x)
      } text {
        "connection string to Event Store"
      }
      opt[String]('f', "filename") required() action { (x, c) =>
        c.copy(filename = x)
      } text {
        "path to CSV file"
      }
      opt[String]('e', "failedRowsDir") action { (x, c) =>
        c.copy(failedRowsDir = x)
      } text {
        s"path to where $APP_NAME writes failed rows"
      }
      opt[String]('d', "dbname") required() action { (x, c) =>
        c.copy(dbname = x)
      } text {
        "database name. Needs to exist"
      }
      opt[String]('t', "tablename") required() action { (x, c) =>
        c.copy(tablename = x)
      } text {
        "table name. Needs to exist"
      }
      opt[Unit]('v', "verbose") action { (_, c) =>
        c.copy(verbose = true)
      } text {
        "verbose mode"
      }
      // when this option is turned on, the password prompt is skipped
      opt[Unit]('m', "testmode") action { (_, c) =>
        c.copy(testmode = true)
      } text {
        "test mode"
      }
      opt[Unit]("color") action { (_, c) =>
        c.copy(color = true)
      } text {
        "whether or not to colorify the output"
      }
    }

    // parser.parse returns Option[C]
    val cfg = parser.parse(args, Configuration()) match {
      case Some(configApp) => configApp
      // System.exit has type Unit, so the trailing null lets this branch match the Configuration
      // type of the other case; scopt reports the parse error before this.
      case None => System.exit(-1); null
    }
    println(s"\n${cfg.toString}\n")

    // read password from console
    var pw = "password"
    // In test mode the literal "password" is kept and no prompt appears.
    if (!cfg.testmode) {
      val pwConsole = System.console()
      print(s"Please enter Event Store password for ${cfg.user}: ")
      // readPassword does not echo input; the returned char array is joined into a String.
      // Without an attached console the password is read as a line from standard input.
      pw = if (pwConsole != null) pwConsole.readPassword().mkString else scala.io.StdIn.readLine()
    }

    // The endpoints and credentials are set before getEventContext is called, so the context is
    // requested only after they are in place.
    ConfigurationReader.setConnectionEndpoints(cfg.connstring)
    ConfigurationReader.setEventUser(cfg.user)
    ConfigurationReader.setEventPassword(pw)
    // connect to event store
    val context = EventContext.getEventContext(cfg.dbname)
    Utils.ingest(context, cfg.tablename, cfg.filename, cfg.failedRowsDir,
      cfg.separator, cfg.parallelism, cfg.numrowsperbatch, cfg.verbose)

    // After a successful ingest, cleanUp runs here and again in finally.
    EventContext.cleanUp()

  } catch {
    // Catching Throwable also traps errors; only the message is printed, which reads "Exception:
    // null" when getMessage is null.
    case e: Throwable =>
      println("Exception: " + e.getMessage)
      failed = true
  } finally {
    EventContext.cleanUp()
  }
  // Status 1 marks a runtime failure, while a failed argument parse has already exited with -1.
  if (failed) System.exit(1)

}
