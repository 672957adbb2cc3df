package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog._
import com.ibm.event.oltp.EventContext

import org.apache.spark.sql.types._

/**
 * EventSessionSchemaCache demo:
 *  creates tables, looks their schemas up through the cache (before and after
 *  CacheRefreshLimit has passed) and prints the cache state after each step
 */
object SchemaCacheDemo {

  def main(args: Array[String]): Unit = {

    // == setup ==

    val dbName = s"testDb${System.currentTimeMillis}"
    val scalaTestContext = EventContext.createDatabase(dbName)
    println(s"[COMMON-MAIN][TEST] scala testDb creation: $dbName")

    val schema = StructType(Seq(
      StructField("deviceID", LongType, nullable = false),
      StructField("sensorID", IntegerType, nullable = false),
      StructField("ts", FloatType, nullable = false),
      StructField("c1", DoubleType, nullable = false),
      StructField("c2", StringType, nullable = false)))

    val shardingColumns = Seq("deviceID")
    val pkColumns = Seq("deviceID", "ts")

    val tablePrefix = "testTable"
    var scalaTestTableID = 0
    val scalaTestTable1BaseName = s"$tablePrefix$scalaTestTableID"

    // == scala test -- warm up phase ==

    // creates tables 0 and 1
    // trigger:
    //  (1) getTableSchema
    //  (2) toString
    for (_ <- 0 until 2) {
      val scalaTestTableName = s"$tablePrefix$scalaTestTableID"
      val tableSchema = TableSchema(scalaTestTableName,
        schema, shardingColumns, pkColumns)
      scalaTestContext.createTable(tableSchema)
      scalaTestTableID += 1

      // this populates the table schema cache with the table's schema
      val _ = EventSessionSchemaCache.getTableSchema(dbName, tableSchema.tableName)

      println("just after the first cache population.")
      println(EventSessionSchemaCache.toString)
    }

    // == other clients -- delayed discovery ==
    // creates tables 2 and 3

    for (_ <- 2 until 4) {
      val scalaTestTableName = s"$tablePrefix$scalaTestTableID"
      val tableSchema = TableSchema(scalaTestTableName,
        schema, shardingColumns, pkColumns)
      scalaTestContext.createTable(tableSchema)
      scalaTestTableID += 1

      // wait for the cache refresh limit to pass
      Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit)

      // looks up the first table again once the refresh limit has passed
      val _ = EventSessionSchemaCache.getTableSchema(dbName, scalaTestTable1BaseName)

      println("just after finding tables created by a peer.")
      println(EventSessionSchemaCache.toString)
    }

    // == scala test -- cleanup ==
    EventContext.dropDatabase(dbName)
    println(s"[COMMON-MAIN][TEST] scala testDb $dbName dropped")
    EventContext.cleanUp()

    // wait for input before the second run
    System.in.read()

    // ==
    // == scala test 2 -- be the other client
    // ==

    println("[TEST] start a scala shell to create one new table")

    val scalaTestContext2 = EventContext.createDatabase(dbName)
    println(s"[COMMON-MAIN][TEST] scala testDb creation: $dbName")

    val scalaTestTable2BaseName = s"$tablePrefix$scalaTestTableID"

    // creates tables 4 and 5
    for (_ <- 4 until 6) {
      val scalaTestTableName = s"$tablePrefix$scalaTestTableID"
      val tableSchema = TableSchema(scalaTestTableName,
        schema, shardingColumns, pkColumns)
      scalaTestContext2.createTable(tableSchema)
      scalaTestTableID += 1

      // this populates the table schema cache with the table's schema
      val _ = EventSessionSchemaCache.getTableSchema(dbName, tableSchema.tableName)

      println("this is from scala test2 after creating a new table")
      println(EventSessionSchemaCache.toString)
    }

    // == other clients -- delayed discovery ==
    // creates tables 6 and 7

    for (_ <- 6 until 8) {
      val scalaTestTableName = s"$tablePrefix$scalaTestTableID"
      val tableSchema = TableSchema(scalaTestTableName,
        schema, shardingColumns, pkColumns)
      scalaTestContext2.createTable(tableSchema)

      println("after creating table")
      println(EventSessionSchemaCache.toString)

      scalaTestTableID += 1

      // wait for the cache refresh limit to pass
      Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit)

      // looks up the first table of this run once the refresh limit has passed
      val _ = EventSessionSchemaCache.getTableSchema(dbName, scalaTestTable2BaseName)

      println("from scala test2 after finding tables created by a peer.")
      println(EventSessionSchemaCache.toString)
    }

    // == scala test -- cleanup ==
    EventContext.dropDatabase(dbName)
    println(s"[COMMON-MAIN][TEST] scala testDb $dbName dropped")
    EventContext.cleanUp()
  }
}
