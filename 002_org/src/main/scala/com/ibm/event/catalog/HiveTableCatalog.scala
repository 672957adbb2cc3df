/*
 * Wraps a Hive metastore client to answer column and schema queries for a table. getColumns asks
 * the metastore directly unless the table carries a marker parameter. In that case it rebuilds the
 * columns from the schema CatalogCache assembles and copies each field's comment from its
 * metadata. The indexed and sorted getters serve the shared CatalogCache buffers when these belong
 * to the requested table and are non-empty; otherwise they rebuild them through getSchema first.
 * The companion object decodes the three keys these checks use.
 */
package com.ibm.event.catalog

import scala.collection.mutable

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.spark.sql.types.StructType

class HiveTableCatalog (conf: HiveConf) {

  private val client: HiveMetaStoreClient = {
    new HiveMetaStoreClient(conf)
  }

  /**
   * Builds a second catalog with its own metastore client over the same configuration.
   */
  def this(other: HiveTableCatalog) {
    this(other.getConf)
  }

  private def getClient(): HiveMetaStoreClient = client

  def getConf: HiveConf = conf

  def getTable(dbName: String, tableName: String) =
    getClient().getTable(dbName, tableName)

  def getColumns(dbName: String, tableName: String): Seq[FieldSchema] = {

    import scala.collection.JavaConversions._
    import HiveTableCatalog._

    def tableColumns(): Seq[FieldSchema] = {
      val table = getTable(dbName, tableName)

      // Tables whose type equals this key skip the parameter check and use the metastore's own
      // field list.
      if (hiveKeys(2).equals(table.getTableType)) {
        getClient.getFields(dbName, tableName)
      }
      else {
        val params = table.getParameters
        if (hiveKeys(1).equals(params.get(hiveKeys(0)))) {
          val out = mutable.ListBuffer[FieldSchema]()
          // This path also replaces the shared cache with this table's layout.
          CatalogCache.buildSchema(getClient(), dbName, tableName)
            .foreach { f =>
            val comment =
              // The key compared with the table type above is looked up here in the field
              // metadata. Fields without it get an empty comment.
              if (f.metadata.contains(hiveKeys(2)))
                f.metadata.getString(hiveKeys(2))
              else ""
            out += new FieldSchema(f.name, f.dataType.catalogString, comment)
          }
          out.toList
        }
        else getClient.getFields(dbName, tableName)
      }
    }

    tableColumns()
  }

  // builds schema from meta store and caches content
  def getSchema(dbName: String, tableName: String): StructType = {

    CatalogCache.buildSchema(getClient(), dbName, tableName)
  }

  def getIndexedNames(dbName: String, tableName: String): Seq[String] = {

    // An empty buffer counts as a miss, so for a table with no indexed columns every call rebuilds
    // the schema.
    if (CatalogCache.matches(dbName, tableName) && !CatalogCache.getIndexedNames.isEmpty) {
      // toList returns an immutable copy, so a later rebuild that clears the buffer does not
      // change what the caller holds.
      CatalogCache.getIndexedNames.toList
    }
    else {
      getSchema(dbName, tableName)
      CatalogCache.getIndexedNames.toList
    }
  }

  def getIndexedPositions(dbName: String, tableName: String): Seq[Int] = {

    if (CatalogCache.matches(dbName, tableName) && !CatalogCache.getIndexedPositions.isEmpty) {
      CatalogCache.getIndexedPositions.toList
    }
    else {
      getSchema(dbName, tableName)
      CatalogCache.getIndexedPositions.toList
    }
  }

  def getSortedNames(dbName: String, tableName: String): Seq[String] = {

    if (CatalogCache.matches(dbName, tableName) && !CatalogCache.getSortedNames.isEmpty) {
      CatalogCache.getSortedNames.toList
    }
    else {
      getSchema(dbName, tableName)
      CatalogCache.getSortedNames.toList
    }
  }

  def getSortedPositions(dbName: String, tableName: String): Seq[Int] = {

    if (CatalogCache.matches(dbName, tableName) && !CatalogCache.getSortedPositions.isEmpty) {
      CatalogCache.getSortedPositions.toList
    }
    else {
      getSchema(dbName, tableName)
      CatalogCache.getSortedPositions.toList
    }
  }
}

object HiveTableCatalog {

  // scalastyle:off
  private val hiveKeys: Array[String] = {
    val ss = new Array[String](3)
    val s = ""
    var i = 0
    // Uses the same chunk layout as CatalogCache.decodeSegment. The first chunk is 26 characters
    // long, each later chunk is preceded by one character giving its length, and every character
    // is masked by a key chosen by its position modulo seven.
    var c: Int = 26
    var pos = -1
    var done = false
    // each chunk is prefixed by its length and XOR-decoded
    while (!done) {
      pos += 1
      val cs = s.substring(pos, pos + c).toCharArray
      for (j <- cs.indices) {
        val key = (j % 7) match {
          case 0 => 120
          case 1 => 115
          case 2 => 90
          case 3 => 63
          case 4 => 72
          case 5 => 47
          case _ => 19
        }
        cs(j) = (cs(j) ^ (88 ^ key)).toChar
      }
      ss(i) = new String(cs).intern()
      i += 1
      pos += c
      if (pos < s.length) c = s.charAt(pos) else done = true
    }
    ss
  }
  // scalastyle:on
}
