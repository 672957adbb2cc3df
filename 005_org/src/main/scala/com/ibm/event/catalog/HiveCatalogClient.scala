/*
 * Wraps a Hive metastore client and answers schema questions about a table. getFieldSchemas
 * chooses between the metastore's own field list and a schema rebuilt through CatalogState,
 * depending on the table type and one table parameter. The column and partition getters reuse
 * CatalogState's cached lists when those lists belong to the requested table and are not empty;
 * otherwise they reload first. Because CatalogState is a single object, every instance shares one
 * cache, and loading one table replaces another's data.
 */
package com.ibm.event.catalog

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.{FieldSchema, Table}

import org.apache.spark.sql.types.StructType

private[catalog] object HiveCatalogClient {
  // Decodes the length-prefixed strings stored in a single block
  private val keys: Array[String] = {
    val blob: String = ""
    val out: Array[String] = new Array[String](3)
    var i: Int = 0
    // This uses the same layout as CatalogState: the first entry has a fixed length, and each
    // later length comes from the character before its entry.
    var length: Int = 13
    var pos: Int = 0
    var more: Boolean = true
    while (more) {
      val cs: Array[Char] = blob.substring(pos, pos + length).toCharArray
      var j: Int = 0
      while (j < cs.length) {
        // Here the fixed key is 0x7f, combined with seven position bytes chosen by j mod 7.
        cs(j) = (cs(j) ^ (0x7f ^ (j % 7 match {case 0 => 0x0b case 1 => 0x24 case 2 => 0x42 case 3 => 0x1a case 4 => 0x5b case 5 => 0x38 case _ => 0x21}))).toChar
        j = j + 1
      }
      out(i) = new String(cs).intern
      i = i + 1
      pos = pos + length
      if (pos < blob.length) {
        length = blob.charAt(pos)
        pos = pos + 1
      } else {
        more = false
      }
    }
    out
  }
}

private[catalog] class HiveCatalogClient(conf: HiveConf) {

  private val client: HiveMetaStoreClient = new HiveMetaStoreClient(conf)

  /**
   * Opens a separate metastore client that uses the same HiveConf as the other instance.
   */
  def this(other: HiveCatalogClient) = this(other.getConf)

  private def getClient(): HiveMetaStoreClient = client

  def getConf(): HiveConf = conf

  def getTable2(dbName: String, tableName: String): Table =
    getClient().getTable(dbName, tableName)

  def getFieldSchemas(dbName: String, tableName: String): Seq[FieldSchema] = {
    val table: Table = getTable2(dbName, tableName)
    // Calling equals on the constant makes a null table type compare as false instead of throwing.
    if (HiveCatalogClient.keys(0).equals(table.getTableType())) {
      getClient().getFields(dbName, tableName)
    } else if (HiveCatalogClient.keys(1).equals(table.getParameters().get(HiveCatalogClient.keys(2)))) {
      var ffss: ListBuffer[FieldSchema] = ListBuffer[FieldSchema]()
      // Each StructField of the rebuilt schema is passed to HiveFieldSchemaCollector, which fills
      // ffss.
      CatalogState.loadStructType(getClient, dbName, tableName).foreach(new HiveFieldSchemaCollector(ffss))
      ffss.toList
    } else {
      // Any other table falls back to the metastore's own field list, just as the first branch
      // does.
      getClient().getFields(dbName, tableName)
    }
  }

  def getSchema(dbName: String, tableName: String): StructType =
    CatalogState.loadStructType(getClient, dbName, tableName)

  def getColumnNames(dbName: String, tableName: String): Seq[String] = {
    // getSchema is called only for its side effect of refilling CatalogState; its result is
    // discarded.
    if (!CatalogState.isCurrentTable(dbName, tableName) || CatalogState.getColumnNames.isEmpty) {
      getSchema(dbName, tableName)
    }
    // toList takes an immutable snapshot, so a later load does not change the returned list.
    CatalogState.getColumnNames.toList
  }

  def getColumnSizes(dbName: String, tableName: String): Seq[Int] = {
    if (!CatalogState.isCurrentTable(dbName, tableName) || CatalogState.getColumnSizes.isEmpty) {
      getSchema(dbName, tableName)
    }
    CatalogState.getColumnSizes.toList
  }

  def getPartitionNames(dbName: String, tableName: String): Seq[String] = {
    if (!CatalogState.isCurrentTable(dbName, tableName) || CatalogState.getPartitionNames.isEmpty) {
      getSchema(dbName, tableName)
    }
    CatalogState.getPartitionNames.toList
  }

  def getPartitionSizes(dbName: String, tableName: String): Seq[Int] = {
    if (!CatalogState.isCurrentTable(dbName, tableName) || CatalogState.getPartitionSizes.isEmpty) {
      getSchema(dbName, tableName)
    }
    CatalogState.getPartitionSizes.toList
  }
}
