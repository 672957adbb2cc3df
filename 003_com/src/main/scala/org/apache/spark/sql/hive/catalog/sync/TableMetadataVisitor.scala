/*
 * For each table identifier, it skips names that fail the handler's exact-name filter, fetches the
 * table or temporary view metadata, and writes one column row per schema field through
 * ColumnDescriptorVisitor.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.spark.sql.catalyst.TableIdentifier

import scala.runtime.IntRef

/**
 * Writes table metadata to the result set.
 */
private[sync] class TableMetadataVisitor(val handler: TableListingHandler) extends Function1[TableIdentifier, Unit] {

  private def visitTable(identifier: TableIdentifier): Unit = {
    if(handler.filterByName && handler.tableName != identifier.table) return

    // Retrieve the table metadata.
    val metadata = handler.reader.sqlContext.sessionState.catalog.getTempViewOrPermanentTableMetadata(identifier)

    // Write the column information.
    val position = IntRef.create(0)
    // A fresh counter for each table restarts column ordinals at 1.
    metadata.schema.iterator foreach new ColumnDescriptorVisitor(this, position, identifier)
  }

  override def apply(identifier: TableIdentifier): Unit = visitTable(identifier)

}
