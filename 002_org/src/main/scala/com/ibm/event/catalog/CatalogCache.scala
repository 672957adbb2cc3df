/*
 * Holds a single, object-wide cache of one table's schema layout. buildSchema reads a metastore
 * table's parameters, joins a multi-part JSON schema and passes each field entry to
 * SchemaFieldBuilder. That builder appends directly to the four name and position buffers here,
 * which buildSchema has just emptied. The database and table recorded on each call let matches
 * tell callers whether the buffers belong to the table they ask about. Only the most recently
 * built table is held.
 */
package com.ibm.event.catalog

import scala.collection.mutable
import scala.util.parsing.json._

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.spark.sql.types.{StructField, StructType}

object CatalogCache {

  // scalastyle:off
  private val cacheKeys: Array[String] = {
    val ss = new Array[String](4)
    // Four parameter keys are decoded in two segments. The second call starts at the index the
    // first one returned.
    val next = decodeSegment(ss, 0, "", 14, 108)
    decodeSegment(ss, next, "", 12, 98)
    ss
  }

  // XOR-decodes the length-prefixed chunks of s into ss from index start; returns the next free index
  private def decodeSegment(ss: Array[String], start: Int, s: String, firstLength: Int, seed: Int): Int = {
    var i = start
    var c: Int = firstLength
    var pos = -1
    var done = false
    while (!done) {
      // pos starts at -1, so this step lands on 0 for the first chunk and later skips the length
      // character. With firstLength 14, the first chunk is characters 0 to 13, character 14 holds
      // the next length, and that chunk starts at 15.
      pos += 1
      val cs = s.substring(pos, pos + c).toCharArray
      for (j <- cs.indices) {
        val key = (j % 7) match {
          case 0 => 14
          case 1 => 120
          case 2 => 101
          case 3 => 41
          case 4 => 123
          case 5 => 122
          case _ => 7
        }
        // Each character is masked with the seed combined with one of seven keys chosen by the
        // character's place in the chunk, so the pattern repeats every seven characters.
        cs(j) = (cs(j) ^ (seed ^ key)).toChar
      }
      ss(i) = new String(cs).intern()
      i += 1
      pos += c
      if (pos < s.length) c = s.charAt(pos) else done = true
    }
    i
  }
  // scalastyle:on

  private var dbName: String = null
  private var tableName: String = null

  private var indexedNames = new mutable.ListBuffer[String]()
  private var sortedNames = new mutable.ListBuffer[String]()
  private var indexedPositions = new mutable.ListBuffer[Int]()
  private var sortedPositions = new mutable.ListBuffer[Int]()

  private def getDbName(): String = dbName
  private def setDbName(name: String): Unit = {
    dbName = name
  }

  private def getTableName(): String = tableName
  private def setTableName(name: String): Unit = {
    tableName = name
  }

  def getIndexedNames(): mutable.ListBuffer[String] = indexedNames
  private def setIndexedNames(names: mutable.ListBuffer[String]): Unit = {
    indexedNames = names
  }

  def getSortedNames(): mutable.ListBuffer[String] = sortedNames
  private def setSortedNames(names: mutable.ListBuffer[String]): Unit = {
    sortedNames = names
  }

  def getIndexedPositions(): mutable.ListBuffer[Int] = indexedPositions
  private def setIndexedPositions(positions: mutable.ListBuffer[Int]): Unit = {
    indexedPositions = positions
  }

  def getSortedPositions(): mutable.ListBuffer[Int] = sortedPositions
  private def setSortedPositions(positions: mutable.ListBuffer[Int]): Unit = {
    sortedPositions = positions
  }

  def buildSchema(client: HiveMetaStoreClient, dbName: String, tableName: String): StructType = {

    // The table is fetched before any state is touched, so a failed lookup leaves the previous
    // cache as it was.
    val table = client.getTable(dbName, tableName)
    setDbName(dbName)
    setTableName(tableName)
    // The buffers are cleared in place because SchemaFieldBuilder appends to these same buffers
    // through the getters.
    getIndexedNames.clear()
    getSortedNames.clear()
    getIndexedPositions.clear()
    getSortedPositions.clear()
    val fields = new mutable.ListBuffer[StructField]
    val params = table.getParameters
    val numParts = params.get(cacheKeys(1)).toInt
    // split("") yields one string per character before each is mapped into a key and count pair. A
    // missing parameter makes this call throw.
    val indexMap: Map[String, Int] = params.get(cacheKeys(0)).split("").map(new CharWithCount()).toMap
    val sortMap: Map[String, Int] = params.get(cacheKeys(2)).split("").map(new CharWithCountAlt()).toMap
    val builder = new mutable.StringBuilder()
    0 until numParts foreach new JsonChunkAppender(params, builder)
    // parseFull returns None on malformed JSON, so get throws here.
    val schema = JSON.parseFull(builder.toString()).get.asInstanceOf[Map[String, Any]](
      cacheKeys(3)).asInstanceOf[List[Map[String, String]]]
    schema foreach new SchemaFieldBuilder(fields, indexMap, sortMap)
    StructType(fields.toList)
  }

  /**
   * This is true for the table named in the latest buildSchema call even when its buffers are
   * empty.
   */
  def matches(dbName: String, tableName: String): Boolean = {
    return dbName == this.getDbName &&
      tableName == this.getTableName
  }
}
