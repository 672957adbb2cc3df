/*
 * Caches the metadata of the most recently loaded Hive table in one shared object, and builds a
 * Spark StructType from that table's parameters. loadStructType fetches the table, records its
 * database and table names, and reads a partition count and two name-to-size lists from the table
 * parameters. It then joins a number of parameter entries into JSON text and turns the field list
 * in that text into StructFields. isCurrentTable lets callers tell whether the cache already
 * belongs to a table, and each load replaces the previous table's identity.
 */
package com.ibm.event.catalog

import scala.collection.mutable.ListBuffer

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.Table

import org.apache.spark.sql.types.{StructField, StructType}

private[catalog] object CatalogState {

  // Decodes the length-prefixed strings stored in two blocks, each with its own key
  private val keys: Array[String] = {
    // Four slots are filled, and i is shared by both blocks, so the second block's entries
    // continue at the index where the first block stopped.
    val out: Array[String] = new Array[String](4)
    var i: Int = 0
    // Each tuple gives the encoded text, the length of its first entry, and the key that this
    // block mixes into every character's mask.
    for ((blob, firstLength, key) <- Seq(("", 6, 0x3a), ("", 12, 0x11))) {
      var length: Int = firstLength
      var pos: Int = 0
      var more: Boolean = true
      while (more) {
        // The first entry has a fixed length; each later entry's length is the character just
        // after the previous entry, which is skipped before reading.
        val cs: Array[Char] = blob.substring(pos, pos + length).toCharArray
        var j: Int = 0
        while (j < cs.length) {
          // The mask is the block key XORed with one of seven fixed bytes chosen by position mod
          // 7, so it repeats every seven characters; for example, j = 8 gives 8 % 7 = 1 and uses
          // 0x20.
          cs(j) = (cs(j) ^ (key ^ (j % 7 match {case 0 => 0x78 case 1 => 0x20 case 2 => 0x49 case 3 => 0x49 case 4 => 0x6b case 5 => 0x2a case _ => 0x0d}))).toChar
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
    }
    out
  }

  /**
   * Both names are null until the first load, so before that isCurrentTable is false for any
   * non-null arguments.
   */
  private var database: String = null
  private var table: String = null
  /**
   * The lists start empty, and HiveCatalogClient treats an empty list as not yet loaded; the
   * public getters return these buffers themselves rather than copies.
   */
  private var columnNames: ListBuffer[String] = ListBuffer[String]()
  private var partitionNames: ListBuffer[String] = ListBuffer[String]()
  private var columnSizes: ListBuffer[Int] = ListBuffer[Int]()
  private var partitionSizes: ListBuffer[Int] = ListBuffer[Int]()

  private def getDatabase(): String = database

  private def setDatabase(database: String): Unit = {
    this.database = database
  }

  private def getTable(): String = table

  private def setTable(table: String): Unit = {
    this.table = table
  }

  def getColumnNames(): ListBuffer[String] = columnNames

  private def setColumnNames(columnNames: ListBuffer[String]): Unit = {
    this.columnNames = columnNames
  }

  def getPartitionNames(): ListBuffer[String] = partitionNames

  private def setPartitionNames(partitionNames: ListBuffer[String]): Unit = {
    this.partitionNames = partitionNames
  }

  def getColumnSizes(): ListBuffer[Int] = columnSizes

  private def setColumnSizes(columnSizes: ListBuffer[Int]): Unit = {
    this.columnSizes = columnSizes
  }

  def getPartitionSizes(): ListBuffer[Int] = partitionSizes

  private def setPartitionSizes(partitionSizes: ListBuffer[Int]): Unit = {
    this.partitionSizes = partitionSizes
  }

  def loadStructType(client: HiveMetaStoreClient, dbName: String, tableName: String): StructType = {
    // The table is fetched before the names are recorded, so a failing getTable leaves the cached
    // identity unchanged.
    val table: Table = client.getTable(dbName, tableName)
    setDatabase(dbName)
    setTable(tableName)
    var fs: ListBuffer[StructField] = ListBuffer[StructField]()
    val ps: java.util.Map[String, String] = table.getParameters()
    val key2: String = keys(3)
    val key3: String = keys(1)
    val key4: String = keys(2)
    val key5: String = keys(0)
    // Throws if this parameter is missing or is not a number.
    val partitionColumnCount: Int = ps.get(key2).toInt
    // Each item becomes a name/size pair through ColumnNameToSizePair; if a name repeats, toMap
    // keeps the last pair.
    val columnNameToSizeMap: Map[String, Int] = ps.get(key3).split("").map(ColumnNameToSizePair).toMap
    val partitionNameToSizeMap: Map[String, Int] = ps.get(key4).split("").map(PartitionNameToSizePair).toMap
    val sb: StringBuilder = new StringBuilder
    var i: Int = 0
    (0 until partitionColumnCount) foreach MapEntryAppender(ps, sb)
    // parseFull returns None for text that is not valid JSON, so .get throws; the top level must
    // be an object whose keys(0) entry is a list.
    val fds: List[Object] = scala.util.parsing.json.JSON.parseFull(sb.toString).get.asInstanceOf[Map[String, Object]](key5).asInstanceOf[List[Object]]
    // i is passed by value and is always 0 here; the collector appends into fs, so the fields come
    // out in the list's order.
    fds foreach FieldDefinitionCollector(fs, columnNameToSizeMap, partitionNameToSizeMap, i)
    StructType(fs.toList)
  }

  /**
   * Scala's == on strings is null-safe, so null arguments compare without throwing.
   */
  def isCurrentTable(dbName: String, tableName: String): Boolean =
    dbName == getDatabase && tableName == getTable
}
