package org.apache.spark.sql.hive.catalog.sync

import org.apache.spark.sql.hive.catalog.sync.operation.ColumnMetadataOperation

/**
 * Writes table metadata to the result set.
 */
private[sync] class TableListingHandler(val reader: CatalogMetadataReader, val tableName : String,
      val schemaName : String, val writer: ColumnMetadataOperation, val filterByName : Boolean)
  extends (String => Unit) {

  private def handleDatabase(database: String): Unit = {
    // Get identifiers for the table(s) in the database.
    var tableIdentifiers = reader.sqlContext.sessionState.catalog.listTables(database)
    if(tableName != null)
      tableIdentifiers = reader.sqlContext.sessionState.catalog.listTables(database, tableName)

    // Load table information.
    tableIdentifiers foreach new TableMetadataVisitor(this)
  }

  override def apply(database: String): Unit = handleDatabase(database)

}
