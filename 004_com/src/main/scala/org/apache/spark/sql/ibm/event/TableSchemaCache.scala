package org.apache.spark.sql.ibm.event

import java.util.concurrent.ConcurrentHashMap

import com.ibm.event.catalog.CatalogService
import com.ibm.event.catalog.ResolvedTableSchema

private[event] class TableSchemaCache(catalogName: String) {

  // expose schema version via private get/set
  private[this] var schemaVersion: Long = -1L

  private[this] def getSchemaVersion: Long = schemaVersion

  private[this] def setSchemaVersion(v: Long): Unit = schemaVersion = v

  // concurrent hashmap for table name -> (table schema, refresh timestamp)
  private[this] val schemaCache =
    new ConcurrentHashMap[String, (ResolvedTableSchema, Long)]()

  private[this] def getSchemaCache = schemaCache

  /** Returns the schema for a given (qualified) event table name.
    */
  private[event] def getTableSchema(tableName: String): ResolvedTableSchema = {

    def callEventCatalog(): ResolvedTableSchema = {
      // table schema is not in the cache or due a refresh
      val tableSchema = CatalogService.instance.getResolvedTableSchema(catalogName,
        tableName)

      val latestSchemaVersion = tableSchema.getSchemaVersion
      val refreshTimestamp = System.currentTimeMillis

      synchronized {
        if (getSchemaVersion < latestSchemaVersion) {
          getSchemaCache.clear()
          setSchemaVersion(latestSchemaVersion)
          getSchemaCache.put(tableName, (tableSchema, refreshTimestamp))
        }
      }
      tableSchema
    }

    getSchemaCache.get(tableName) match {
      case null => callEventCatalog()
      case (tableSchema, timestamp) =>
        if ((System.currentTimeMillis - timestamp) >=
          EventSessionSchemaCache.CacheRefreshLimit) {
          callEventCatalog()
        } else tableSchema
    }
  }

  /** Returns the current cached schema version.
    */
  private[event] def getCachedSchemaVersion = getSchemaVersion

  private[event] def refreshIfOlder(latestSchemaVersion: Long): Unit = {
    if (getSchemaVersion < latestSchemaVersion) {
      clear()
    }
  }

  private[event] def clear(): Unit = synchronized {
    getSchemaCache.clear()
    setSchemaVersion(-1L)
  }

  override def toString: String =
    new StringContext(TableSchemaCache.fragments(0), TableSchemaCache.fragments(1), "")
      .s(getSchemaVersion, getSchemaCache)
}

private object TableSchemaCache {
  private val mask: Array[Int] = Array(52, 94, 111, 12, 101, 1, 101)

  // literals are stored XOR-masked and decoded once
  private def decode(chunk: String, key: Int): String =
    chunk.zipWithIndex.map { case (ch, i) => (ch ^ key ^ mask(i % 7)).toChar }.mkString.intern()

  // first chunk has firstLength chars, every further chunk is preceded by its length
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val out = scala.collection.mutable.ArrayBuffer[String]()
    var length = firstLength
    var pos = 0
    var more = true
    while (more) {
      out += decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos < packed.length) {
        length = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    out
  }

  private val fragments: Array[String] = unpack("", 15, 37).toArray
}
