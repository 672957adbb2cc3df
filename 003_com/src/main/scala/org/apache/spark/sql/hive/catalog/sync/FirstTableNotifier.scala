/*
 * Applied once per database name, it adds at most one schema row across all calls that share the
 * same BooleanRef. The first database with at least one table sets the flag and adds the row, and
 * later calls add nothing.
 */
package org.apache.spark.sql.hive.catalog.sync

import scala.runtime.BooleanRef

/**
 * Adds a single schema row once a database containing tables is found.
 */
private[sync] class FirstTableNotifier(reader: CatalogMetadataReader, notifier: SchemasOperation, notified: BooleanRef)
  extends (String => Unit) {

  private def notifyIfTablesExist(database: String): Unit = {
    // Tables are listed before the flag is checked, so each call still queries the catalog after
    // the row was added.
    if ((reader.sqlContext.sessionState.catalog.listTables(database).size > 0) && !notified.elem) {
      notified.elem = true
      notifier.addSchemaRow("", NOTIFY_KEY)
    }
  }

  override def apply(database: String): Unit = notifyIfTablesExist(database)

  private val NOTIFY_KEY = {
    val chars = "".toCharArray
    val seed = 0x5f
    val keys = Array(0x77, 0x59, 0x64, 0x4d, 0x3f, 0x2e, 0x24)
    for (pos <- chars.indices) {
      val key = keys(pos % keys.length)
      chars(pos) = (chars(pos) ^ (seed ^ key)).toChar
    }
    new String(chars).intern()
  }

}
