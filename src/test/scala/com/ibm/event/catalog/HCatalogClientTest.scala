/*
 * Checks HCatalogClient against an embedded Hive metastore, and checks TypeMapping's conversions.
 * createEventTable registers an external table in database default whose storage descriptor holds
 * a single array<string> column. The real schema is kept as Spark JSON in the table parameters,
 * either whole or in two parts, along with the sharding and primary key column names as
 * comma-separated lists. The tests read back the columns, the resolved StructType, and the key
 * names and indices. They also expect an EventException for a string column, and check that type
 * names map between the engine and Spark forms.
 */
package com.ibm.event.catalog

import java.nio.file.Files

import scala.collection.JavaConverters._

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.{FieldSchema, SerDeInfo, StorageDescriptor, Table}
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

import com.ibm.event.EventException

@RunWith(classOf[JUnitRunner])
class HCatalogClientTest extends FlatSpec with Matchers {

  // an embedded metastore over an in-memory Derby database
  private lazy val hiveConf = {
    val conf = new HiveConf()
    val dir = Files.createTempDirectory("metastore").toFile
    // An in-memory Derby database with create=true needs no files. With schema verification off
    // and autoCreateAll on, the metastore tables are created on first use.
    conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:hcatalog;create=true")
    conf.set("hive.metastore.warehouse.dir", dir.toURI.toString)
    conf.set("hive.metastore.schema.verification", "false")
    conf.set("datanucleus.schema.autoCreateAll", "true")
    // An empty URIs setting makes HiveMetaStoreClient run the metastore inside this process
    // instead of connecting to a server.
    conf.set("hive.metastore.uris", "")
    conf
  }

  private def createEventTable(name: String, jsonSchema: String, split: Boolean = false): Unit = {
    val hms = new HiveMetaStoreClient(hiveConf)
    val sd = new StorageDescriptor()
    sd.setCols(new java.util.ArrayList(Seq(new FieldSchema("col", "array<string>", "")).asJava))
    sd.setSerdeInfo(new SerDeInfo())
    val table = new Table()
    table.setDbName("default")
    table.setTableName(name)
    table.setTableType("EXTERNAL_TABLE")
    table.setSd(sd)
    // Spark stores the schema JSON under one key, or in parts when it is long
    val (first, second) = jsonSchema.splitAt(jsonSchema.length / 2)
    val schema = if (split) Map("spark.sql.sources.schema.numParts" -> "2",
      "spark.sql.sources.schema.part.0" -> first, "spark.sql.sources.schema.part.1" -> second)
    else Map("spark.sql.sources.schema" -> jsonSchema)
    table.setParameters(new java.util.HashMap((schema ++ Map("EXTERNAL" -> "TRUE",
      "spark.sql.sources.provider" -> "com.ibm.event.datasource",
      "shrd_col_names" -> "device",
      "pk_col_names" -> "device,ts")).asJava))
    hms.createTable(table)
    hms.close()
  }

  "HCatalogClient" should "read an event table's columns and keys from the Hive metastore" in {
    createEventTable("events", """{"type":"struct","fields":[{"name":"device","type":"long"},""" +
      """{"name":"reading","type":"integer"},{"name":"ts","type":"long"}]}""")
    val client = new HCatalogClient(hiveConf)

    client.getTableCols("default", "events").map(f => (f.getName, f.getType)) shouldBe
      Seq(("device", "bigint"), ("reading", "int"), ("ts", "bigint"))
    // All three fields are expected to be not nullable.
    client.getResolvedSchemaTableCols("default", "events") shouldBe StructType(Seq(
      StructField("device", LongType, false), StructField("reading", IntegerType, false),
      StructField("ts", LongType, false)))
    client.getShardingColNames("default", "events") shouldBe Seq("device")
    client.getShardingColIdx("default", "events") shouldBe Seq(0)
    client.getPrimaryKeyColNames("default", "events") shouldBe Seq("device", "ts")
    // Indices are positions in the schema: device is at 0 and ts at 2, with reading between them.
    client.getPrimaryKeyColIdx("default", "events") shouldBe Seq(0, 2)
  }

  it should "join a long schema's parts, and refuse a column type it cannot map" in {
    createEventTable("strings", """{"type":"struct","fields":[{"name":"device","type":"string"}]}""", split = true)
    // The two schema parts must be joined before the string column is reached, and that column
    // type has no mapping, so an EventException is expected.
    an[EventException] should be thrownBy
      new HCatalogClient(hiveConf).getResolvedSchemaTableCols("default", "strings")
  }

  "TypeMapping" should "map each engine type to Spark and back" in {
    for (t <- Seq("Int1", "Int2", "Int4", "Int8", "String", "Double", "Real", "Date", "Boolean", "TimeStamp"))
      // Each simple engine type name must survive the trip to a Spark type and back unchanged.
      TypeMapping.getEventTypeForSchema(TypeMapping.getSimpleSparkTypeForSchema(t)) shouldBe t
    TypeMapping.getEventTypeForSchema(MapType(IntegerType, ArrayType(StringType, true), false), true) shouldBe
      "Map[Null](Int4[NotNull],Array[NotNull](String[Null]))"
    TypeMapping.getEventTypeForSiql(MapType(IntegerType, ArrayType(StringType, true), false), true) shouldBe
      "MA(I4[NN],AR[NN](VS))"
    // BinaryType has no SIQL name, so an EventException is expected.
    an[EventException] should be thrownBy TypeMapping.getEventTypeForSiql(BinaryType, true)
  }
}
