/*
 * Tests EventContext database, table and insert calls, the Manager topology lookup and the Ingest
 * command line against an EngineStandIn on a local port, and also runs the project's OLTPContext
 * suites against it. EngineStandInFixture starts the engine before the suite and points
 * ConfigurationReader at it. Its afterAll calls EventContext.cleanUp before stopping the engine.
 * Each test works in its own database name so tests do not see one another's data, and most drop
 * what they create.
 */
package com.ibm.event.oltp

import java.io.File
import java.nio.file.Files
import java.sql.{Date, Timestamp}

import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest._
import org.scalatest.events.{Event, TestFailed}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.EventException
import com.ibm.event.catalog._
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.coordination.Manager
import com.ibm.event.ingest.Ingest
import com.ibm.event.stubs.EngineStandIn

/** Starts the engine stand-in on a free port of 127.0.0.1 for a suite and points the client at it. */
trait EngineStandInFixture extends BeforeAndAfterAll { this: Suite =>
  /**
   * Assigned in beforeAll, so it is null while the suite is being constructed; tests read its
   * port, numShards and storedRows.
   */
  var engine: EngineStandIn = _

  override def beforeAll(): Unit = {
    // Port 0 lets the engine bind any free port; the chosen one is read back through engine.port.
    engine = new EngineStandIn(requestedPort = 0).start()
    ConfigurationReader.setConnectionEndpoints(s"127.0.0.1:${engine.port}")
  }

  override def afterAll(): Unit = {
    // cleanUp runs while the engine can still answer; the engine stops last.
    EventContext.cleanUp()
    engine.stop()
  }
}

@RunWith(classOf[JUnitRunner])
class EventContextTest extends FlatSpec with Matchers with EngineStandInFixture {

  /**
   * Both the sharding and the key columns are id; the columns cover every scalar type the insert
   * test writes, plus an array and a map.
   */
  private val schema = TableSchema("Readings", StructType(Seq(
    StructField("id", LongType, nullable = false),
    StructField("b", ByteType, nullable = true),
    StructField("s", ShortType, nullable = true),
    StructField("i", IntegerType, nullable = true),
    StructField("f", FloatType, nullable = true),
    StructField("d", DoubleType, nullable = true),
    StructField("flag", BooleanType, nullable = true),
    StructField("day", DateType, nullable = true),
    StructField("ts", TimestampType, nullable = true),
    StructField("name", StringType, nullable = true),
    StructField("tags", ArrayType(StringType, containsNull = true), nullable = true),
    StructField("attrs", MapType(StringType, LongType, valueContainsNull = true), nullable = true))),
    Seq("id"), Seq("id"))

  "EventContext" should "create, open, list and drop databases" in {
    // openDatabase returns Some error while db1 does not exist and None once it does, as the later
    // assertions show.
    EventContext.openDatabase("db1") shouldBe defined
    val ctx = EventContext.createDatabase("db1")
    ctx.openDatabase() shouldBe empty
    EventContext.getNamesOfDatabases(10000).toList shouldBe List("db1")
    // getEventContext hands back the very instance createDatabase returned.
    EventContext.getEventContext("db1") should be theSameInstanceAs ctx
    EventContext.dropDatabase("db1") shouldBe empty
    EventContext.openDatabase("db1") shouldBe defined
    // Dropping a missing database returns an error whose text says so, instead of throwing.
    EventContext.dropDatabase("db1").get.errStr should include ("does not exist")
  }

  it should "create tables with and without index, describe, list and drop them" in {
    val ctx = EventContext.createDatabase("db2")
    ctx.createTable(schema) shouldBe empty
    val indexed = schema.copy(tableName = "Indexed")
    // Index ByI over id, sorted by i descending with nulls first, also carrying name.
    val index = IndexSpecification("ByI", indexed, Seq("id"),
      Seq(SortSpecification("i", ColumnOrder.DescendingNullsFirst)), Seq("name"))
    ctx.createTableWithIndex(indexed, index) shouldBe empty

    val table = ctx.getTable("Readings")
    // The schema read back must equal the one created, and the shard count comes from the engine.
    table.toBaseTableSchema shouldBe schema
    table.numShards shouldBe engine.numShards
    EventContext.getTable("db2", "Indexed").tableIndexes shouldBe Seq(index)
    // Table names come back in creation order.
    ctx.getTableNamesAndSchemas.map(_._1).toList shouldBe List("Readings", "Indexed")

    ctx.dropTable("Readings") shouldBe empty
    ctx.dropTable("Readings").get.errStr should include ("does not exist")
    // Unlike dropTable, getTable throws EventException for a missing table.
    an[EventException] should be thrownBy ctx.getTable("Readings")
    EventContext.dropDatabase("db2") shouldBe empty
  }

  it should "insert rows of every type into the shards of their hash, and fail on an engine error" in {
    val ctx = EventContext.createDatabase("db3")
    ctx.createTable(schema) shouldBe empty
    val table = ctx.getTable("Readings")
    // Row 1 fills every column, row 2 sets every nullable column to null, and ids 3 to 40 add
    // enough rows for their hashes to land in more than one shard.
    val rows = IndexedSeq(
      Row(1L, 1.toByte, 2.toShort, 3, 4.5f, 6.25, true, Date.valueOf("2020-01-02"),
        Timestamp.valueOf("2020-01-02 03:04:05.5"), "one", Seq("a", null), Map("k" -> 7L, "n" -> null)),
      Row(2L, null, null, null, null, null, null, null, null, null, null, null)) ++
      (3L to 40L).map(id => Row(id, null, null, id.toInt, null, null, false, null, null, s"row $id", Nil, Map()))
    // Waits at most a minute for the batch, then checks that its result did not fail.
    Await.result(ctx.batchInsertAsync(table, rows), 1.minute).failed() shouldBe false
    ctx.insert(table, Row(41L, null, null, null, null, null, null, null, null, "last", null, null))
      .failed() shouldBe false

    val stored = engine.storedRows("db3", "Readings")
    // Each stored row's shard must be the one shardOf picks from that row's hash and numShards;
    // Row(41L) is enough for the last row since only id is a sharding column.
    stored.map(_._2) shouldBe (rows :+ Row(41L)).map(r =>
      TableSchema.shardOf(table.computeShardHash(r), table.numShards))
    stored.map(_._2).distinct.size should be > 1
    // The engine keeps the array and the map as their toString text: Seq("a", null) is stored as
    // "Vector(a, null)".
    stored.head._1 shouldBe Seq(1L, 1, 2, 3, 4.5f, 6.25, true, Date.valueOf("2020-01-02"),
      Timestamp.valueOf("2020-01-02 03:04:05.5"), "one", "Vector(a, null)", "Map(k -> 7, n -> null)")
    // Eleven nulls follow the id.
    stored(1)._1 shouldBe 2L +: Seq.fill(11)(null)
    // Index 9 is the name column.
    stored.last._1(9) shouldBe "last"

    ctx.dropTable("Readings") shouldBe empty
    // Inserting into the dropped table returns a failed result whose text names the missing table,
    // rather than throwing.
    val failed = ctx.insert(table, rows.head)
    failed.failed() shouldBe true
    failed.toString should include ("does not exist")
    EventContext.dropDatabase("db3") shouldBe empty
  }

  "The project's OLTPContext suites" should "pass against the engine stand-in" in {
    val failures = mutable.ArrayBuffer[String]()
    // Runs both suites inside this one so they use this suite's engine; the reporter keeps each
    // TestFailed as "name: message".
    val status = new Suites(new OLTPContextDatabaseTests, new OLTPContextTableTests).run(None,
      Args(new Reporter {
        override def apply(event: Event): Unit = event match {
          case f: TestFailed => failures += s"${f.testName}: ${f.message}"
          case _ =>
        }
      }))
    // withClue adds the collected failures to the message if the status is not a success.
    withClue(failures.mkString("\n")) {
      status.succeeds() shouldBe true
    }
  }

  "Manager" should "get the topology from the engine" in {
    val ctx = EventContext.createDatabase("db5")
    ctx.createTable(schema) shouldBe empty
    val table = ctx.getTable("Readings")
    // Manager gets the engine's address as a one-element endpoint array.
    val coordinator = new Manager(Array(s"127.0.0.1:${engine.port}")).getCoordinator()
    val daemon = coordinator.getFirstActiveDaemon()
    (daemon.getHostname(), daemon.getPort()) shouldBe (("127.0.0.1", engine.port))
    val database = coordinator.getDatabase("db5")
    // The database's shared path must exist as a directory on this host.
    new File(database.getSharedPath()) should be a 'directory
    // The table group is looked up by the table's tableGroupID as a string.
    val group = database.getTableGroup(table.tableGroupID.toString)
    group.getShardCount() shouldBe engine.numShards
    // Shard 1 must be led by that same daemon.
    group.getShard(1).getLeader().getId() shouldBe daemon.getId()
    EventContext.dropDatabase("db5") shouldBe empty
  }

  "Ingest" should "insert the rows of a CSV file and write bad lines to the failed-rows directory" in {
    val ctx = EventContext.createDatabase("db4")
    ctx.createTable(TableSchema("People", StructType(Seq(StructField("id", IntegerType, nullable = false),
      StructField("name", StringType, nullable = true))), Seq("id"), Seq("id"))) shouldBe empty
    val dir = Files.createTempDirectory("ingest").toFile
    val csv = new File(dir, "people.csv")
    Files.write(csv.toPath, "1,ann\nx,bob\n3,cy\n".getBytes("UTF-8"))

    // This first run passes -m and gives nothing on standard input; -e names the directory for the
    // failed-rows file and -r 1 is given to both runs.
    Ingest.main(Array("-u", "user", "-c", s"127.0.0.1:${engine.port}", "-f", csv.getPath,
      "-d", "db4", "-t", "People", "-e", dir.getPath, "-m", "-r", "1"))

    engine.storedRows("db4", "People").map(_._1) shouldBe Seq(Seq(1, "ann"), Seq(3, "cy"))
    val failedRows = new File(dir, "people.csv.FAILEDROWS")
    // Polls every 50 ms for up to 30 seconds until the failed-rows file has content, since it may
    // be written after main returns.
    val deadline = System.currentTimeMillis + 30000
    while (!(failedRows.exists && Source.fromFile(failedRows).mkString.nonEmpty) &&
      System.currentTimeMillis < deadline) Thread.sleep(50)
    // The failed line keeps its line number, 2, in front.
    Source.fromFile(failedRows).getLines.toList shouldBe List("2,x,bob")

    // without a console the password is read from standard input
    val more = new File(dir, "more.csv")
    Files.write(more.toPath, "4,dee\n".getBytes("UTF-8"))
    // Console.withIn replaces standard input for this call only.
    Console.withIn(new java.io.StringReader("password\n")) {
      Ingest.main(Array("-u", "user", "-c", s"127.0.0.1:${engine.port}", "-f", more.getPath,
        "-d", "db4", "-t", "People", "-e", dir.getPath, "-r", "1"))
    }
    // Uses contain because the rows of the first run are still stored.
    engine.storedRows("db4", "People").map(_._1) should contain (Seq(4, "dee"))
  }
}
