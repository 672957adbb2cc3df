package org.apache.spark.sql.ibm.event

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import com.ibm.event.catalog.ResolvedTableSchema

/**
 * The resolved table schemas of every database, one TableSchemaCache per database. A cached
 * schema is looked up again in the catalog once it is CacheRefreshLimit milliseconds old.
 */
object EventSessionSchemaCache {

  val CacheRefreshLimit: Long = 1000L

  private val caches = new ConcurrentHashMap[String, TableSchemaCache]()

  def getTableSchema(dbName: String, tableName: String): ResolvedTableSchema =
    caches.computeIfAbsent(dbName, db => new TableSchemaCache(db)).getTableSchema(tableName)

  override def toString: String =
    caches.asScala.map { case (db, cache) => s"$db: schema version ${cache.getCachedSchemaVersion}" }
      .mkString("EventSessionSchemaCache(", ", ", ")")
}
