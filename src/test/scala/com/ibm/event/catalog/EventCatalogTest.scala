/*
 * Checks EventCatalog.getSchemaFromString, which parses a table spec written as text for a given
 * database. The first test creates table Existing so that the spec can name its table group ID. It
 * then parses a spec with scalar, array, map and date columns, a sharding key, an index used as
 * the primary key, a partition key and a schema version. It compares each part of the resolved
 * schema, including the engine's shard count. The second test expects an EventException from a
 * spec that stops after one column type.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

import com.ibm.event.EventException
import com.ibm.event.oltp.{EngineStandInFixture, EventContext}

@RunWith(classOf[JUnitRunner])
class EventCatalogTest extends FlatSpec with Matchers with EngineStandInFixture {

  "EventCatalog" should "parse a table spec into a resolved schema with the engine's shard count" in {
    val ctx = EventContext.createDatabase("catalogdb")
    ctx.createTable(TableSchema("Existing", StructType(Seq(StructField("a", LongType, nullable = false))),
      Seq("a"), Seq("a"))) shouldBe empty
    /**
     * The spec names an existing table group, so its ID is taken from the table created just
     * above.
     */
    val groupID = ctx.getTable("Existing").tableGroupID
    val text =
      s"""FormatVersion 1 Table Events TableID 7 TableGroupName Existing TableGroupID $groupID
         |BlockSize 4096 BankStrideSize 8 TTL 30
         |Column id Int8[NotNull] Column dev Int4 Column name VarString[Null] Column ok Boolean[Null]
         |Column tags Array[Null](String[NotNull]) Column attrs Map(String,Double[Null]) Column day Date[Null]
         |ShardingKey Column dev Column id
         |Index ByDev IndexID 3 EqualityColumns Column dev SortColumns Column id DescendingNullsFirst
         |  IncludeColumns Column name
         |PrimaryKey UseIndex ByDev Column dev Column id
         |PartitionKey Column day
         |SchemaVersion 5""".stripMargin

    val table = EventCatalog.getSchemaFromString("catalogdb", text)

    // Columns written without a Null marker, dev and attrs, are expected as not nullable, the same
    // as id with [NotNull].
    table.schema shouldBe StructType(Seq(
      StructField("id", LongType, nullable = false),
      StructField("dev", IntegerType, nullable = false),
      StructField("name", StringType, nullable = true),
      StructField("ok", BooleanType, nullable = true),
      StructField("tags", ArrayType(StringType, containsNull = false), nullable = true),
      StructField("attrs", MapType(StringType, DoubleType, valueContainsNull = true), nullable = false),
      StructField("day", DateType, nullable = true)))
    // sharding columns come in the order of the columns
    table.shardingColumns shouldBe Seq("id", "dev")
    // Primary key columns keep the order written in the spec, dev then id, while the sharding
    // columns follow column order.
    table.pkColumns shouldBe Seq("dev", "id")
    table.partitionColumns shouldBe Some(Seq("day"))
    (table.tableID, table.tableGroupName, table.tableGroupID) shouldBe ((7L, "Existing", groupID))
    table.getSchemaVersion shouldBe 5L
    table.numShards shouldBe engine.numShards
    val index = IndexSpecification("ByDev", table, Seq("dev"),
      Seq(SortSpecification("id", ColumnOrder.DescendingNullsFirst)), Seq("name"), Some(3))
    table.indexes shouldBe Seq(index)
    // The primary key says UseIndex ByDev, so the primary key index equals the table's only index
    // specification.
    table.primaryKeyIndex shouldBe Some(index)
    EventContext.dropDatabase("catalogdb") shouldBe empty
  }

  it should "report a malformed spec as an EventException" in {
    an[EventException] should be thrownBy EventCatalog.getSchemaFromString("catalogdb",
      "FormatVersion 1 Table Events TableID 7 Column id Int8")
  }
}
