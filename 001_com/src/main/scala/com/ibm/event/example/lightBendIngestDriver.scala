/*
 * Parses command-line options into a config, points ConfigurationReader at the given endpoint and
 * credentials, and optionally drops and recreates a database and creates one indexed table. It
 * then inserts generated row batches into that table, one at a time, until the time limit passes,
 * printing throughput at intervals. Row keys come from the object-level counter value, so each
 * batch continues the key sequence of the one before. prettyPrint is used only to echo the parsed
 * config with the password masked.
 */
package com.ibm.event.example

import scala.util.Random

import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

import com.ibm.event.catalog.{ TableSchema, IndexSpecification }

import com.ibm.event.oltp.EventContext
import com.ibm.event.common.ConfigurationReader

import scala.collection.Seq

object lightBendIngestDriver {

  /**
   * Renders strings as escaped literals, and sequences and case-class-like products on one line
   * when that fits within maxElementWidth. Otherwise it puts one element per line, indented by
   * depth * indentSize spaces.
   */
  private def prettyPrint(a: Any, indentSize: Int = 2, maxElementWidth: Int = 30, depth: Int = 0): String = {
    val indent = " " * depth * indentSize
    val fieldIndent = indent + (" " * indentSize)
    // Partially applied copies of this method that fix every argument except the value, at the
    // current or next nesting depth.
    val thisDepth = prettyPrint(_: Any, indentSize, maxElementWidth, depth)
    val nextDepth = prettyPrint(_: Any, indentSize, maxElementWidth, depth + 1)
    a match {
      // Make Strings look similar to their literal form.
      case s: String =>
        val replaceMap = Seq(
          "\n" -> "\\n",
          "\r" -> "\\r",
          "\t" -> "\\t",
          "\"" -> "\\\"")
        "\"" + replaceMap.foldLeft(s) { case (acc, (c, r)) => acc.replace(c, r) } + "\""
      // For an empty Seq just use its normal String representation.
      case xs: Seq[_] if xs.isEmpty        => xs.toString()
      // When we have a populated simple list, try to keep it on one line.
      case xs: Seq[_] =>
        // For example, List(1, 2) maps to List("1", "2"), whose toString "List(1, 2)" is 10
        // characters, so it stays on one line.
        val resultOneLine = xs.map(nextDepth(_)).toString()
        if (resultOneLine.length <= maxElementWidth) return resultOneLine
        val result = xs.map { x =>
          s"\n$fieldIndent${nextDepth(x)}"
        }.toString()
        // toString ends with the collection's closing parenthesis, which is cut off so that a new
        // one can be placed on its own line at the parent's indentation.
        result.substring(0, result.length - 1) + "\n" + indent + ")"
      // Cases defined inside of objects print the name of the object, such as
      // `Foo.Bar`. Depending on the application, we may only want to see `Bar`.
      // Handling for this is left to application code.
      case p: Product =>
        val prefix = p.productPrefix
        // Reflected field names are paired by position with productIterator values, so a count
        // mismatch falls back to plain toString.
        val fields = p.getClass.getDeclaredFields.filterNot(_.isSynthetic).map(_.getName)
        val values = p.productIterator.toSeq

        if (fields.length != values.length)
          return p.toString // Declared fields don't match the values found in the product.

        fields.zip(values).toList match {
          case Nil         => p.toString // if no params are given, we don't need to add anything.
          // A single-field value stays at the current depth, so Foo(3) prints as "Foo(3)".
          case (_, a) :: Nil => // don't label a single field case class with a name, just print its value.
            s"$prefix(${thisDepth(a)})"
          case vs =>
            // fieldIndent is added even in the one-line form, so at depth 0 that form reads like
            // "Cfg(  a = 1,   b = 2)".
            val prettyFields = vs.map { case (k, v) => s"$fieldIndent$k = ${nextDepth(v)}" }
            val resultOneLine = s"$prefix(${prettyFields.mkString(", ")})"
            if (resultOneLine.length <= maxElementWidth) return resultOneLine
            s"$prefix(\n${prettyFields.mkString(",\n")}\n$indent)"
        }
      case _ => a.toString
    }
  }

  /**
   * Shared across all batches and never reset, so keys keep rising for the whole run.
   */
  var value = 0

  private def generateRow(rand: Random, cfg: ConfigLightBendDemo): Row = {
    value += 1
    // The key is value * 16 + intoffset. For example, value 3 with intoffset 5 gives 53. Offsets 0
    // to 15 therefore give disjoint key sets.
    Row((value << 4) + cfg.intoffset, "def")
  }

  case class ConfigLightBendDemo(
    seed: Int = 0,
    createDb: Boolean = false,
    ingest: Boolean = true,
    maxruntime: Int = 30,
    reportInterval: Int = 10,
    numRowsPerBatch: Int = 50000,
    createTables: Boolean = false,
    connString: String = "127.0.0.1:5000",
    dropTables: Boolean = false,
    dropDb: Boolean = false,
    dbname: String = "testdb",
    username: String = "abc",
    password: String = "abc",
    intoffset: Int = 0)

  /**
   * The for/yield over a Range builds the whole batch eagerly, so generateRow runs numRowsPerBatch
   * times before the iterator is returned.
   */
  private def getRowGeneratorIterator(rand: Random, cfg: ConfigLightBendDemo): Iterator[Row] = {
    (for {
      _ <- 0 until cfg.numRowsPerBatch
    } yield generateRow(rand, cfg)).iterator
  }

  def main(args: Array[String]) {
    try {
      var parser = new scopt.OptionParser[ConfigLightBendDemo]("LightBendDemo") {
        head("LightBendDemo", "2.x")
        opt[Int]('s', "seed") action { (x, c) => c.copy(seed = x) } text ("seed for data generation")
        opt[Int]('t', "maxruntime") action { (x, c) => c.copy(maxruntime = x) } text ("number of batches to run")
        opt[Int]("intoffset") action { (x, c) => c.copy(intoffset = x) } text ("intoffset")
        opt[String]("username") action { (x, c) => c.copy(username = x) } text ("username")
        opt[String]("password") action { (x, c) => c.copy(password = x) } text ("password")
        opt[String]('c', "connectionString") action { (x, c) => c.copy(connString = x) } text ("connection String")
        opt[Unit]("createdb") action { (x, c) => c.copy(createDb = true) } text ("create db for test")
        opt[Unit]("createtables") action { (x, c) => c.copy(createTables = true) } text ("create table for test")
        opt[Unit]("droptables") action { (x, c) => c.copy(dropTables = true) } text ("drop tables")
        opt[Unit]("dropdb") action { (x, c) => c.copy(dropDb = true) } text ("drop database")
        opt[String]('d', "dbname") action { (x, c) => c.copy(dbname = x) } text ("database name")
      }

      // On bad arguments scopt returns None and the process exits. The null only satisfies the
      // expected type.
      val cfg: ConfigLightBendDemo = parser.parse(args, ConfigLightBendDemo()) match {
        case Some(config) => config
        case None =>
          // arguments are bad, error message will have been displayed
          System.exit(-1)
          null
      }

      // Only the printed copy is masked, and the real password is still passed to
      // ConfigurationReader below.
      println(prettyPrint(cfg.copy(password = "***")))

      val rand = Random
      // Seeds the shared scala.util.Random object rather than a new instance.
      rand.setSeed(cfg.seed.toLong)

      ConfigurationReader.setEventUser(cfg.username)
      ConfigurationReader.setEventPassword(cfg.password)

      // An empty string leaves ConfigurationReader's existing endpoints in place.
      if (!cfg.connString.isEmpty()) {
        ConfigurationReader.setConnectionEndpoints(cfg.connString)
      }

      ConfigurationReader.setConnectionTimeout(600);
      ConfigurationReader.setAlloPrintSiQLQueries(true)

      // create db if requested
      if (cfg.createDb) {
        // in case db exists, drop it first
        try {
          val result = EventContext.dropDatabase(cfg.dbname)
          // Any value in the result is thrown through sys.error and then reported by the catch
          // below, so creation still goes ahead.
          println(result.map({ e => sys.error(e.toString) }))
        } catch {
          case e: Exception => {
            println("######### ERROR in drop DB ########")
          }
        }
        Thread.sleep(1000)
        // now create DB
        EventContext.createDatabase(cfg.dbname)
      }

      // wait
      Thread.sleep(1000)

      // initialize context
      val oltpContext: EventContext = EventContext.getEventContext(cfg.dbname)

      // open database
      val result = oltpContext.openDatabase()
      // Here a thrown error reaches the outer catch and ends the process with status 1.
      println(result.map({ e => sys.error(e.toString) }))

      if (cfg.createTables) {
        val schema = TableSchema("sky_condition_lookup",
          StructType(Array(StructField("code", IntegerType, false),
            StructField("condition", StringType, false))),
          Seq("code"),
          Seq("code"))

        val index = IndexSpecification("sky_condition_lookup_index", schema, Seq("code"))
        try {
          println("creating table")
          val result = oltpContext.createTableWithIndex(schema, index)
          println(result.map({ e => sys.error(e.toString) }))
        } catch {
          case e: Exception => {
            println("EXCEPTION creating table")
            println(e.getMessage)
            println(e.getStackTrace)
            sys.exit(1)
          }
        }

      }

      if (cfg.ingest) {
        // A time in milliseconds that is independent of cfg.reportInterval.
        val reportInterval = 5000
        val SatelliteData = oltpContext.getTable("sky_condition_lookup")
        val startTime = System.currentTimeMillis()
        var lastreportTime = System.currentTimeMillis()
        var checkpointTime = System.currentTimeMillis()
        var successfullrows: Long = 0
        var currentBatch: Int = 0
        var lastsuccesfullcount: Long = 0
        var elapsed: Long = 0

        // Elapsed time is compared in whole seconds and checked only after each batch. With
        // maxruntime 30, a new batch starts while under 30000 ms, so the last batch can run past
        // the limit.
        while ((((checkpointTime - startTime) / 1000) < cfg.maxruntime)) {
          val rowBatch = getRowGeneratorIterator(rand, cfg).toIndexedSeq
          val future = oltpContext.batchInsertAsync(SatelliteData, rowBatch)

          import scala.concurrent.Await
          import scala.concurrent.duration._
          import scala.concurrent.ExecutionContext.Implicits.global

          // Blocking here keeps batches strictly sequential. A failed batch is logged and does not
          // stop the loop.
          val result = Await.result(future, Duration.Inf)
          if (result.failed()) {
            println("Batch " + currentBatch + " failed: " + result)
          } else {
            // A successful batch adds its full configured size to the count.
            successfullrows += cfg.numRowsPerBatch
          }

          checkpointTime = System.currentTimeMillis()
          elapsed = checkpointTime - startTime

          if (checkpointTime - lastreportTime > reportInterval) {
            println("ingested  : " + successfullrows + " rows")
            // The rate covers only the interval since the last report. For example, 100000 new
            // rows over 5200 ms gives 1000 * 100000 / 5200 = 19230 with Long division.
            println("inserts per second : " + (1000 * (successfullrows - lastsuccesfullcount)) / (checkpointTime - lastreportTime).toLong)
            lastreportTime = checkpointTime
            lastsuccesfullcount = successfullrows
          }
          currentBatch += 1
        }
      }

      // Every path through the try ends in an explicit exit status.
      sys.exit(0)
    } catch {
      case e: Exception => {
        println("EXCEPTION: attempting to exit...")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }
  }

}
