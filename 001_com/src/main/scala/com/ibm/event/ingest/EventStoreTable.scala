package com.ibm.event.ingest

import com.ibm.event.catalog.{IndexSpecification, ResolvedTableSchema, SortSpecification, TableSchema}
import com.ibm.event.oltp.{EventContext, EventError}
import org.apache.spark.sql.types.StructType

/**
  * Information required to create a table with an index in EventStore
  */
case class EventStoreTable (
                           val name: String,
                           val columns: StructType,
                           val shardingColumns: Array[String],
                           val pkColumns: Array[String],
                           val indexEqualColumns: Array[String],
                           val indexSortColumns: Seq[SortSpecification],
                           val indexIncludeColumns: Array[String]
                          ) {
  /**
   * Schema and index are built once, at construction, and reused by every call. Array fields make
   * case-class equality compare those arrays by reference, not by contents.
   */
  val schema = TableSchema(name, columns, shardingColumns, pkColumns)
  /**
   * The index is given the table's own name.
   */
  val index = new IndexSpecification(name, schema, indexEqualColumns, indexSortColumns, indexIncludeColumns)

  /**
    * Creates the Table in EventStore
    */
  def createTableInEventStore(context: EventContext): Option[EventError] = {
    context.createTableWithIndex(schema, index)
  }

  /**
    * Deletes the Table in EventStore
    */
  def dropTableFromEventStore(context: EventContext):  Option[EventError] = {
    // Dropping goes by name only; schema and index are not consulted.
    context.dropTable(name)
  }

  /**
    * Gets the schema for the Table
    */
  def getTableResolvedSchema(context: EventContext): ResolvedTableSchema = {
    context.getTable(name)
  }
}
