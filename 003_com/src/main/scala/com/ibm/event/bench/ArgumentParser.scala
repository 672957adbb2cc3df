/*
 * Builds a scopt parser that fills a ConnectionConfig from the benchmark's command line, each
 * option's action returning a copy of the config with one field set. The five string options are
 * required; -m, -r and -n are optional and, when absent, leave the starting config's values.
 */
package com.ibm.event.bench

/**
 * Command line options of the benchmark (CommandLineApp).
 */
class ArgumentParser extends scopt.OptionParser[ConnectionConfig]("CommandLineApp") {

  help("help") text "Usage message"

  opt[String]('c', "connstring") required() action { (x, c) =>
    c.copy(endpoints = x)
  } text "engine endpoints host:port[,host:port...]"

  opt[String]('u', "user") required() action { (x, c) =>
    c.copy(user = x)
  } text "user"

  // This option takes no value, so giving it alone sets the flag.
  opt[Unit]('m', "testmode") action { (_, c) =>
    c.copy(skipPasswordPrompt = true)
  } text "skip the password prompt"

  opt[String]('d', "dbname") required() action { (x, c) =>
    c.copy(databaseName = x)
  } text "database name. Needs to exist"

  opt[String]('t', "tablename") required() action { (x, c) =>
    c.copy(tableName = x)
  } text "table name. Needs to exist"

  opt[String]('i', "inputpath") required() action { (x, c) =>
    c.copy(inputPath = x)
  } text "directory of the delimited input files"

  opt[Int]('r', "batchsize") action { (x, c) =>
    c.copy(batchSize = x)
  } text "number of rows per batch"

  opt[Int]('n', "threads") action { (x, c) =>
    c.copy(threadCount = x)
  } text "number of batches inserted at a time"
}
