/*
 * Rebuilds a Spark StructType from a Hive metastore table's parameters and keeps the key field
 * names and positions of the last table loaded in process-wide mutable state. loadSchema records
 * the table, clears the lists, then feeds each parsed field entry to a StructFieldCollector, which
 * appends to these lists. isSameTable lets callers reuse the lists without reloading.
 */
package com.ibm.event.catalog

import scala.collection.mutable.ListBuffer
import scala.util.parsing.json.JSON
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.spark.sql.types._

private object SchemaCache {

  /**
   * Identify the table whose keys the lists currently hold; both stay null until the first
   * loadSchema.
   */
  private var dbName: String = null
  private var tableName: String = null
  private def setDbName(value: String): Unit = dbName = value
  private def setTableName(value: String): Unit = tableName = value

  var primaryNames = new ListBuffer[String]
  var secondaryNames = new ListBuffer[String]
  var primaryPositions = new ListBuffer[Int]
  var secondaryPositions = new ListBuffer[Int]

  private def setPrimaryNames(value: ListBuffer[String]): Unit =
    primaryNames = value
  private def setSecondaryNames(value: ListBuffer[String]): Unit =
    secondaryNames = value
  private def setPrimaryPositions(value: ListBuffer[Int]): Unit =
    primaryPositions = value
  private def setSecondaryPositions(value: ListBuffer[Int]): Unit =
    secondaryPositions = value

  def loadSchema(client: HiveMetaStoreClient,
                 dbName: String, tableName: String): StructType = {
    val table = client.getTable(dbName, tableName)
    setDbName(dbName)
    setTableName(tableName)
    // the key lists describe only the most recently loaded table
    primaryNames.clear()
    secondaryNames.clear()
    primaryPositions.clear()
    secondaryPositions.clear()
    val fields = new ListBuffer[StructField]
    val parameters = table.getParameters
    // Chunk count; with 3, the appender joins the values under prefix plus 0, 1 and 2 in that
    // order before parsing. A value that is not a number makes toInt throw.
    val numParts = parameters.get(keys(0)).toInt
    // Each split piece becomes a key with count 1; duplicate pieces collapse into one key.
    val primaryFlags = parameters.get(keys(2)).split("").map(new CharWithCount).toMap
    val secondaryFlags = parameters.get(keys(3)).split("").map(new CharWithCountAlt).toMap
    // the schema JSON is stored in numbered parameter chunks
    val builder = new StringBuilder
    (0 until numParts) foreach new JsonChunkAppender(parameters, builder)
    // Throws if the joined text is not valid JSON, since get is called on the parse result.
    JSON.parseFull(builder.toString()).get.asInstanceOf[Map[String, Any]](keys(1))
      .asInstanceOf[List[Map[String, String]]] foreach new StructFieldCollector(
        fields, primaryFlags, secondaryFlags)
    StructType(fields.toList)
  }

  def isSameTable(db: String, table: String): Boolean =
    db == dbName && table == tableName

  @transient private val keys = Array(
    "".intern(),
    "".intern(),
    "".intern(),
    "".intern())
}
