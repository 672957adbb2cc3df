package com.ibm.event.example

import java.sql.Timestamp

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.Duration
import scala.concurrent.Await
import scala.util.Random

import scopt.OptionParser

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

import com.ibm.event.catalog._
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

// scalastyle:off println

/**
 * Example application that, depending on the options given:
 * - creates the database if `createDb` is set
 * - creates the table with its index if `createTables` is set
 * - inserts batches of generated rows if `ingest` is set
 * - runs the configured queries through Spark if `query` is set
 * - drops the table and/or the database if requested
 */
object BARApp {
  // Decodes a string that is stored in XOR-scrambled form.
  private def unscramble(s: String, key: Int, mask: Array[Int]): String =
    s.toCharArray.zipWithIndex.map { case (ch, j) => (ch ^ key ^ mask(j % 7)).toChar }.mkString.intern()

  // Splits each blob into length-prefixed pieces and decodes them in order.
  private def unscrambleTable(blobs: Seq[(String, Int, Int)], mask: Array[Int]): Array[String] = {
    val out = ArrayBuffer[String]()
    for ((blob, firstLen, key) <- blobs) {
      var pos = 0
      var len = firstLen
      var more = true
      while (more) {
        out += unscramble(blob.substring(pos, pos + len), key, mask)
        pos += len
        if (pos < blob.length) {
          len = blob.charAt(pos)
          pos += 1
        } else {
          more = false
        }
      }
    }
    out.toArray
  }

  private val strs = unscrambleTable(Seq(("", 35, 59), ("", 7, 81)), Array(111, 84, 93, 26, 25, 96, 49))
  private val parserStrs = unscrambleTable(Seq(("", 8, 59), ("", 17, 124)), Array(54, 27, 58, 31, 124, 66, 124))
  private val seqPart = unscramble("", 51, Array(57, 39, 85, 77, 89, 55, 3))
  private val fieldPart = unscramble("", 11, Array(109, 34, 86, 72, 76, 48, 61))
  private val masterPart = unscramble("", 62, Array(17, 69, 112, 107, 61, 35, 94))

  /**
   * pretty print a scala data structure including case classes
   *
   * @param a: Any, typically a case class
   * @return a formatted string
   */
  private def prettyPrint(a: Any, indentSize: Int = 2, maxElementWidth: Int = 30, depth: Int = 0): String = {
    val indent = " " * depth * indentSize
    val fieldIndent = indent + (" " * indentSize)
    val thisDepthPrinter = prettyPrint(_: Any, indentSize, maxElementWidth, depth)
    val nextDepthPrinter = prettyPrint(_: Any, indentSize, maxElementWidth, depth + 1)
    a match {
      // Make Strings look similar to their literal form.
      case s: String =>
        val replacements = Seq(
          ("\n", strs(9)),
          ("\r", strs(31)),
          ("\t", strs(34)),
          ("", strs(23)))
        val list = replacements.foldLeft(s) { case (acc, (c, r)) => acc.replace(c, r) }
        "\"" + list + "\""
      // For an empty Seq just use its normal String representation.
      case xs: Seq[_] if xs.isEmpty => xs.toString()
      case xs: Seq[_] =>
        // If the Seq is not too long, pretty print on one line.
        val resultOneLine = xs.map(nextDepthPrinter).toString()
        if (resultOneLine.length <= maxElementWidth) return resultOneLine
        // Otherwise, build it with newlines and proper field indents.
        val result = xs.map(x => StringContext(seqPart, "", "").s(fieldIndent, nextDepthPrinter(x))).toString()
        result.substring(0, result.length - 1) + "\n" + indent + ""
      // Product should cover case classes.
      case p: Product =>
        val prefix = p.productPrefix
        // We'll use reflection to get the field names.
        val cls = p.getClass
        val fields = cls.getDeclaredFields.filterNot(_.isSynthetic).map(_.getName)
        val values = p.productIterator.toSeq
        // If we weren't able to match up fields/values, fall back to toString.
        if (fields.length != values.length) return p.toString
        fields.zip(values).toList match {
          // If there are no fields, just use the normal String representation.
          case Nil => p.toString
          // If there is just one field, let's just print it as a wrapper.
          case (_, value) :: Nil => s"$prefix${thisDepthPrinter(value)}"
          // If there is more than one field, build up the field names and values.
          case kvps =>
            val prettyFields = kvps.map { case (k, v) => StringContext("", "", fieldPart, "").s(fieldIndent, k, nextDepthPrinter(v)) }
            // If the result is not too long, pretty print on one line.
            val resultOneLine = s"$prefix${prettyFields.mkString(strs(40))}"
            if (resultOneLine.length <= maxElementWidth) return resultOneLine
            // Otherwise, build it with newlines and proper field indents.
            StringContext("", strs(24), strs(20), "").s(prefix, prettyFields.mkString(strs(25)), indent)
        }
      // If we haven't specialized this type, just use its toString.
      case _ => a.toString
    }
  }

  var time: Long = 1500338519873L
  val satellites: Int = 24
  val reportInterval: Int = 5000
  val queries: Map[String, String] = Map(strs(3) -> strs(10),
    strs(27) -> strs(19),
    strs(17) -> strs(26),
    strs(2) -> strs(43),
    strs(29) -> strs(18))

  private def getNextTime(): Long = {
    time = time + 1
    time
  }

  private def generateSesRow(rand: Random, cfg: ConfigSesDemo): Row = {
    Row(
      math.abs(rand.nextInt)%cfg.satellites,
      cfg.minpkid + math.abs(rand.nextInt)%(cfg.maxpkid - cfg.minpkid),
      new Timestamp(getNextTime()),
      rand.nextDouble()
    )
  }

  private def getSesRowGeneratorIterator(rand: Random, cfg: ConfigSesDemo): Iterator[Row] = {
    (0 until cfg.numRowsPerBatch).map(_ => generateSesRow(rand, cfg)).iterator
  }

  def main(args: Array[String]): Unit = {
    val parser = new OptionParser[ConfigSesDemo](parserStrs(11)) {
      head(parserStrs(12), parserStrs(6))
      opt[Int]('s', parserStrs(10)).action((s, c) => c.copy(satellites = s)).text(parserStrs(31))
      opt[Int]('n', parserStrs(19)).action((s, c) => c.copy(numBatches = s)).text(parserStrs(5))
      opt[Int]('t', parserStrs(1)).action((s, c) => c.copy(maxruntime = s)).text(parserStrs(8))
      opt[Int]('r', parserStrs(18)).action((s, c) => c.copy(numRowsPerBatch = s)).text(parserStrs(20))
      opt[Int](parserStrs(25)).action((s, c) => c.copy(minpkid = s)).text(parserStrs(0))
      opt[Int](parserStrs(15)).action((s, c) => c.copy(maxpkid = s)).text(parserStrs(7))
      opt[String]('c', parserStrs(30)).action((s, c) => c.copy(connString = s)).text(parserStrs(32))
      opt[Unit](parserStrs(3)).action((_, c) => c.copy(createDb = true)).text(parserStrs(24))
      opt[Unit](parserStrs(26)).action((_, c) => c.copy(createTables = true)).text(parserStrs(4))
      opt[Unit](parserStrs(21)).action((_, c) => c.copy(ingest = true)).text(parserStrs(33))
      opt[Unit](parserStrs(29)).action((_, c) => c.copy(query = true)).text(parserStrs(14))
      opt[Unit](parserStrs(9)).action((_, c) => c.copy(dropTables = true)).text(parserStrs(28))
      opt[Unit](parserStrs(13)).action((_, c) => c.copy(dropDb = true)).text(parserStrs(22))
      opt[String]('d', parserStrs(16)).action((s, c) => c.copy(dbname = s)).text(parserStrs(2))
      opt[Map[String,String]](parserStrs(27)).valueName(parserStrs(23)).action( (x, c) => c.copy(queries = x) ).text(parserStrs(17))
    }

    val rand = Random

    // parser.parse returns Option[C]
    val demo = parser.parse(args, ConfigSesDemo()) match {
      case Some(config) => config
      case None =>
        System.exit(-1)
        null
    }

    try {
      println(prettyPrint(demo))
      rand.setSeed(demo.seed)

      // set the event user and password
      ConfigurationReader.setEventUser(strs(13))
      ConfigurationReader.setEventPassword(strs(39))

      if (!demo.connString.isEmpty) {
        ConfigurationReader.setConnectionEndpoints(demo.connString)
      }
    }
    
    ConfigurationReader.setConnectionTimeout(600)

    // drop/create databases
    if (demo.createDb) {
      try {
        println(EventContext.dropDatabase(demo.dbname)
          .map(e => sys.error(e.toString)))
      }
      catch {
        case _: Exception => println(strs(7))
      }

      Thread.sleep(1000)
      EventContext.createDatabase(demo.dbname)
    }

    Thread.sleep(1000)
    val ec = EventContext.getEventContext(demo.dbname)
    println(ec.openDatabase()
      .map(e => sys.error(e.toString)))

    // create the table with its index
    if (demo.createTables) {
      val tableSchema = TableSchema(strs(16),
        StructType(Array(StructField(strs(15), IntegerType, false),
          StructField(strs(5), IntegerType, false),
          StructField(strs(11), TimestampType, false),
          StructField(strs(42), DoubleType, false))),
        Seq(strs(30), strs(41)), Seq(strs(30), strs(41), strs(32)))

      val index = IndexSpecification(strs(14), tableSchema, Seq(strs(30), strs(41)),
        Seq(SortSpecification(strs(32), ColumnOrder.DescendingNullsLast)),
        Seq(strs(22)))

      try {
        println(ec.createTableWithIndex(tableSchema, index)
          .map(e => sys.error(e.toString)))
      }
      catch {
        case _: Exception => println(strs(28))
      }
    }

    // ingest data into the table
    if (demo.ingest) {
      val tableSchema = ec.getTable(strs(12))
      val start: Long = System.currentTimeMillis
      var now = System.currentTimeMillis
      var reportStart = System.currentTimeMillis
      var totalinserted = 0L
      var lastreported = 0L
      var i = 0
      // When maxruntime is given, the insert loop runs until it is reached.
      // Otherwise numBatches batches are inserted.
      val maxInserts = if (demo.maxruntime != Int.MaxValue) Int.MaxValue
        else demo.numBatches

      while (i < maxInserts &&
             ((now - start)/1000 < demo.maxruntime)) {

        val future = ec.batchInsertAsync(tableSchema,
          getSesRowGeneratorIterator(rand, demo).toIndexedSeq)

        val writeResult = Await.result(future, Duration.Inf)

        if (writeResult.failed) {
          println(StringContext(strs(4)).s() + i + strs(35) + writeResult)
        } else {
          totalinserted += demo.numRowsPerBatch
        }

        now = System.currentTimeMillis
        val runtime = (now - start)

        if (now - reportStart > reportInterval) {
          println(strs(6) + totalinserted + strs(21))
          println(strs(38) + (1000 * (totalinserted - lastreported)/(now - reportStart)))
          reportStart = now
          lastreported = totalinserted
        }

        i += 1
      }
      val runtime = now - start
      println(strs(1) + totalinserted)
      println(strs(33) + (if (runtime > 0) (1000 * totalinserted)/runtime else 0L))
    }

    // query the table
    if (demo.query) {
      val sparkConf = new SparkConf()
      val sc = new SparkContext(sparkConf.setAppName(strs(36))
        .setMaster(Option(System.getenv(strs(37))).getOrElse(masterPart)))
      val ees = new EventSession(sc, demo.dbname)
      val tableDF = ees.loadEventTable(strs(12))
      println(tableDF.schema)
      tableDF.createOrReplaceTempView(strs(12))
      for ((_, q) <- if (demo.queries.nonEmpty) demo.queries else queries) {
        println(q)
        ees.sql(q).show(250, false)
      }
    }

    // drop tables if requested
    if (demo.dropTables) {
      try {
        println(ec.dropTable(strs(12))
          .map(e => sys.error(e.toString)))
      }
      catch {
        case _: Exception => println(strs(8))
      }
    }

    // drop database if requested
    if (demo.dropDb) {
      try {
        println(EventContext.dropDatabase(demo.dbname)
          .map(e => sys.error(e.toString)))
      }
      catch {
        case _: Exception => println(strs(0))
      }
    }

    System.exit(0)
  }
}
