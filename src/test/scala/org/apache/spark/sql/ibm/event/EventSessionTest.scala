package org.apache.spark.sql.ibm.event

import scala.concurrent.Await
import scala.concurrent.duration._

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, Filter, LogicalPlan}
import org.apache.spark.sql.pushdown.rules.PushdownLeafNode
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfterAll, FlatSpec, Matchers}

import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext
import com.ibm.event.stubs.EngineStandIn

@RunWith(classOf[JUnitRunner])
class EventSessionTest extends FlatSpec with Matchers with BeforeAndAfterAll {

  private val db = "sessiondb"
  private val schema = StructType(Seq(
    StructField("id", LongType, nullable = false),
    StructField("device", IntegerType, nullable = false),
    StructField("temp", DoubleType, nullable = true),
    StructField("name", StringType, nullable = true)))
  /**
   * temp is null when i is a multiple of 5, name when i is a multiple of 4, and device cycles 1,
   * 2, 0; so row 20 has both nulls.
   */
  private val rows = (1 to 20).map(i =>
    Row(i.toLong, i % 3, if (i % 5 == 0) null else i * 1.5, if (i % 4 == 0) null else s"n$i"))

  private var engine: EngineStandIn = _
  private var sc: SparkContext = _
  private var session: EventSession = _

  override def beforeAll(): Unit = {
    // Port 0 lets the OS choose a free port; engine.port then reads the bound port, which the next
    // line must give the client before any EventContext call.
    engine = new EngineStandIn(requestedPort = 0).start()
    ConfigurationReader.setConnectionEndpoints(s"127.0.0.1:${engine.port}")
    val ctx = EventContext.createDatabase(db)
    ctx.createTable(TableSchema("Sensor", schema, Seq("id"), Seq("id"))) shouldBe empty
    // Waiting on the insert means the rows are stored before any view reads them.
    Await.result(ctx.batchInsertAsync(ctx.getTable("Sensor"), rows), 1.minute).failed() shouldBe false
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("EventSessionTest")
      .set("spark.driver.bindAddress", "127.0.0.1").set("spark.driver.host", "127.0.0.1")
      .set("spark.ui.enabled", "false"))
    session = new EventSession(sc, db)
    session.openDatabase() shouldBe empty
    session.loadEventTable("Sensor").createOrReplaceTempView("sensor")
    session.createDataFrame(sc.parallelize(rows), schema).createOrReplaceTempView("generated")
  }

  override def afterAll(): Unit = {
    // sc stays null when beforeAll failed before creating it.
    if (sc != null) sc.stop()
    EventContext.dropDatabase(db)
    EventContext.cleanUp()
    engine.stop()
  }

  /** The engine's answer equals Spark's over the same rows; gives the plan and the engine's text. */
  private def check(query: String): (LogicalPlan, String) = {
    // Every capital T is replaced, so the query texts must keep any other T lowercase, as in 'n1'
    // and 'N2' inside string literals this is already so.
    val df = session.sql(query.replace("T", "sensor"))
    df.collect().toSeq shouldBe session.sql(query.replace("T", "generated")).collect().toSeq
    val plan = df.queryExecution.optimizedPlan
    val leaves = plan.collect { case leaf: PushdownLeafNode => leaf }
    // One leaf means the table scan and the pushable work reach the engine as a single query.
    leaves should have size 1
    val (text, _) = GenerateSiQL.getSiQLString(leaves.head.child, -1, true, QueryReadOption.SnapshotAny)
    (plan, text)
  }

  "An EventSession" should "run SQL over an engine table with the work pushed to the engine" in {
    check("select id, name from T where device = 1 and temp < 20 order by id")._2 should
      // The IS NOT NULL term is derived by Spark from temp < 20, and it is pushed along with the
      // written conditions.
      endWith("""WHERE ((("temp" IS NOT NULL) AND ("device" = 1)) AND ("temp" < 20.0E0))""")
    check("select id from T where temp between 3 and 12 or name in ('n1', 'n7') order by id")._2 should
      include("""((("temp" >= 3.0E0) AND ("temp" <= 12.0E0)) OR ("name" IN ('n1', 'n7')))""")
    check("select id, temp * 2 from T where temp is null order by id")._2 should
      startWith("""SELECT "id", ("temp" * 2.0E0) FROM "sessiondb"."Sensor" WHERE ("temp" IS NULL)""")
    val (plan, text) = check("select device, count(*), sum(temp), avg(temp), min(name), max(id) " +
      "from T where name is not null group by device order by device")
    text should include("COUNT(*)")
    text should include("""SUM(CAST("temp" AS DOUBLE))""")
    text should endWith("GROUP BY \"device\"")
    plan.collect { case a: Aggregate => a } should have size 1
    check("select count(*) from T where device = 2")._2 should include("""WHERE ("device" = 2)""")
    session.sql("select * from sensor limit 3").collect() should have size 3
    // Nested limits: the inner limit 4 must reach the outer count, giving exactly 4.
    session.sql("select count(*) from (select * from sensor where device <> 1 limit 4)").collect() shouldBe
      Array(Row(4L))
  }

  it should "keep in Spark the conditions the engine cannot evaluate" in {
    val (plan, text) = check("select id from T where upper(name) = 'N2' and device = 2")
    text should endWith("""WHERE (("name" IS NOT NULL) AND ("device" = 2))""")
    // upper is not in the pushed text, so it must stay in a Spark Filter above the leaf.
    plan.collect { case f: Filter => f.condition.sql }.mkString should include("upper")
  }

  it should "fail clearly on a table the engine does not have" in {
    the[Exception] thrownBy session.loadEventTable("Missing") should have message
      "Get schema : client request failed:: table Missing does not exist"
  }

  "EventSessionSchemaCache" should "give the cached schema until CacheRefreshLimit has passed" in {
    val ctx = EventContext.getEventContext(db)
    ctx.createTable(TableSchema("Changing", schema, Seq("id"), Seq("id"))) shouldBe empty
    EventSessionSchemaCache.getTableSchema(db, "Changing").schema shouldBe schema
    ctx.dropTable("Changing") shouldBe empty
    val changed = StructType(schema.fields.take(2))
    ctx.createTable(TableSchema("Changing", changed, Seq("id"), Seq("id"))) shouldBe empty
    // The table now has two columns, but the cache still returns the first four-column schema.
    EventSessionSchemaCache.getTableSchema(db, "Changing").schema shouldBe schema
    // CacheRefreshLimit is used as milliseconds here; after it passes, the next read fetches the
    // new schema.
    Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit)
    EventSessionSchemaCache.getTableSchema(db, "Changing").schema shouldBe changed
  }
}
