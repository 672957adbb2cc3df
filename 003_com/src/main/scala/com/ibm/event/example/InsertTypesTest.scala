/*
 * Checks that values of several column types survive a round trip through an event database. It
 * recreates database TESTDB, creates a table with long, int, string, boolean, date, timestamp and
 * string columns, and batch-inserts ten rows. It then reads them back through Spark SQL and
 * asserts that their printed form matches the inserted rows. Finally it drops the table and the
 * database. createDB must run before getEventContext, and dropDB must run last because it drops
 * TESTDB and calls cleanUp.
 */
package com.ibm.event.example

import java.sql.Date
import java.sql.Timestamp
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._
import com.ibm.event.catalog._
import com.ibm.event.oltp.{EventContext, EventError}

/**
 *  test different types for insert
 *
 */
object InsertTypesTest {

  /**
   * A failed drop is only printed, so the first run still works when TESTDB does not yet exist. If
   * openDatabase returns error messages, sys.error aborts the run.
   */
  def createDB: Unit = {
    try {
      EventContext.dropDatabase("TESTDB")
    } catch {
      case _: Exception => println("dropping database TESTDB failed")
    }

    EventContext.createDatabase("TESTDB").openDatabase().map {
      errMsgs => sys.error(errMsgs.toString)
    }
  }

  /**
   * Nothing is caught here, so a failed drop stops the program before cleanUp runs.
   */
  def dropDB: Unit = {
    EventContext.dropDatabase("TESTDB")
    EventContext.cleanUp()
  }

  def main(args: Array[String]): Unit = {
    // initialization
    createDB
    val conf = new SparkConf()
    // the master comes from the MASTER environment variable when it is set
    val sc = new SparkContext(conf.setAppName("InsertTypeTest")
        .setMaster(Option(System.getenv("MASTER")).getOrElse("local[*]")))
    var eventContext = EventContext.getEventContext("TESTDB")
    // 1.1 create table
    val testTable = "iudTypeTest"
    // orgid is given in both trailing key lists, and sensortime is the only nullable column.
    val schema = TableSchema(
      testTable,
      StructType(Array(
        StructField("orgid", LongType, false),
        StructField("deviceid", IntegerType, false),
        StructField("devicename", StringType, false),
        StructField("ison", BooleanType, false),
        StructField("sensortime", DateType, true),
        StructField("time", TimestampType, false),
        StructField("date", StringType, false))),
      Seq("orgid"),
      Seq("orgid"))

    // createTable returns None on success. On failure the error is printed first, and then the
    // assert stops the run.
    val ret: Option[EventError] = eventContext.createTable(schema)
    if (ret.isDefined) {
      println(s"Table ${schema.tableName} creation failed: ${ret.get}")
    } else {
      println(s"Table ${schema.tableName} created successfully")
    }
    assert(!ret.isDefined)

    // 1.2 get table
    val testEventTable = eventContext.getTable(testTable)
    // Each row follows the schema's column order. The last column holds timestamp-like text stored
    // as a plain string, and one row later uses an empty string there.
    val rowID = Row(
      5348L,
      1,
      "ZhjcvpaYiQaRBcqecStL",
      true,
      new Date(1224908090000L),
      new Timestamp(1224608300000L),
      "2008-10-24 23:34:50.234557")
    val rowSeq = IndexedSeq(
      rowID,
      Row(
        7714L,
        1,
        "KfVymNlULHqJKocgvISq",
        false,
        new Date(2324008000000L),
        new Timestamp(1499999999900L),
        "2043-09-26 05:20:00.23436"
      ),
      Row(
        5169L,
        2,
        "ihZZEQTJRoxBZGlbtDVl",
        true,
        new Date(1929698000000L),
        new Timestamp(2345608000000L),
        "2043-11-25 02:32:10.9893121"
      ),
      Row(
        2495L,
        0,
        "LeiLdOXTPeNAXyEZokTs",
        true,
        new Date(1524608000000L),
        new Timestamp(2159008000000L),
        ""
      ),
      Row(
        9152L,
        4,
        "WNVVJDSvkdJyTHvMSnDG",
        true,
        new Date(1724908000000L),
        new Timestamp(1300608000000L),
        "1900-04-20 13:50:45"
      ),
      Row(
        6929L,
        3,
        "bLnUgkJcJPmPkLxnPgBt",
        false,
        new Date(2024909000000L),
        new Timestamp(2400608000000L),
        "1940-01-01 21:00:56.45654412"
      ),
      Row(
        7087L,
        3,
        "BURiqkECYWzDzseZEvqS",
        false,
        new Date(2222603000000L),
        new Timestamp(524608000000L),
        "1979-11-25 09:26:47"
      ),
      Row(
        3099L,
        3,
        "IVkwrbHRKcwgTDbBYdwu",
        false,
        new Date(1124603330000L),
        new Timestamp(1024608000000L),
        "1987-02-12 18:00:44.6543443"
      ),
      Row(
        6845L,
        4,
        "TKbgtAmCZneNbpWfXigU",
        false,
        new Date(1223608000000L),
        new Timestamp(1524608000000L),
        "1970-09-29 23:04:04.045676"
      ),
      Row(
        461L,
        1,
        "phiTxOcnPKiphMCCVNWc",
        true,
        new Date(2124608000000L),
        new Timestamp(2000608000000L),
        "2050-01-27 03:14:22.32234"
      )
    )

    println(s"DataFrame to be inserted to table iudTypeTest:")
    // The expected output is sorted by orgid to match the query's order by, so it starts 461,
    // 2495, 3099. The timestamp is formatted with toGMTString, so both sides print the same text
    // whatever the local time zone.
    val insertRowList = rowSeq.sortWith(_.getLong(0) < _.getLong(0))
      .map(row => Row(row(0), row(1), row(2), row(3), row(4), row.getTimestamp(5).toGMTString(), row(6)))
    println(s"${insertRowList.mkString("\n")}")

    // 2.1 insert the rows into the table
    val res = eventContext.batchInsertAsync(testEventTable, rowSeq)
    // Duration.Inf blocks until the batch insert finishes. A failure is only printed; the later
    // assert on the read-back rows is what stops the run.
    if (Await.result(res, Duration.Inf).failed()) {
      println(s"insert failed")
    }

    // 3.1 load this table into the data frame from database
    val session = new EventSession(sc, "TESTDB")
    // The read option is set before openDatabase, so it is in place when the table is loaded.
    session.setQueryReadOption("queryThroughSpark")
    val openResult = session.openDatabase
    println(s"query data from iudTypeTest ...${openResult}")
    val df = session.loadEventTable(testTable)
    println(df.schema)
    println("transform row(5) and row(6) into GMT time, row(6) is string type")
    // The view takes the table's own name, so the SQL below can refer to iudTypeTest.
    df.createOrReplaceTempView(testTable)
    val data = session.sql("select * from iudTypeTest order by orgid asc")
      .collect()
      .map(row => Row(row(0), row(1), row(2), row(3), row(4), row.getTimestamp(5).toGMTString(), row(6)))
    println(data.mkString("\n"))
    // The rows are compared by their printed text. Any row missing, added or in a different order
    // makes the joined strings differ.
    assert(data.mkString("\n") == insertRowList.mkString("\n"))

    // 4.1 drop table
    println("drop table iudTypeTest ...")
    val dropRet = eventContext.dropTable(testTable)
    if (dropRet.isDefined) {
      println(s"drop table error: ${dropRet.get}")
    }
    // The table is dropped before dropDB so that the database drop runs last.
    assert(!dropRet.isDefined)

    // 9. stop gracefully
    println("stop this example application gracefully")
    dropDB
  }

}
