package com.ibm.event.bench

import com.ibm.event.catalog.IndexSpecification
import com.ibm.event.catalog.SortSpecification
import com.ibm.event.catalog.TableSchema
import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.{EventContext, EventError}
import org.apache.spark.sql.types.StructType

/**
 * Definition of an Event table. Keeps the table schema and the index
 * specification built from it and creates, drops or resolves the table
 * through an EventContext.
 *
 * @param tableName name of this table
 * @param schema Spark StructType model
 * @param columns column names
 * @param partitionKey partitioning column names
 * @param indexColumns index column names
 * @param sortSpecs sort specifications of the index
 * @param includeColumns columns included in the index
 */
case class TableDefinition(
      private val tableName: String,
      private val schema: StructType,
      private val columns: Array[String],
      private val partitionKey: Array[String],
      private val indexColumns: Array[String],
      private val sortSpecs: Seq[SortSpecification],
      private val includeColumns: Array[String]) {

  private val tableSchema: TableSchema = TableSchema(tableName, schema, columns, partitionKey)

  private val indexSpec: IndexSpecification = IndexSpecification(tableName, tableSchema,
    indexColumns, sortSpecs, includeColumns)

  def getTableName: String = tableName
  def getSchema : StructType = schema
  def getColumns : Array[String] = columns
  def getPartitionKey : Array[String] = partitionKey
  def getIndexColumns : Array[String] = indexColumns
  def getSortSpecs : Seq[SortSpecification] = sortSpecs
  def getIncludeColumns : Array[String] = includeColumns

  def getTableSchema : TableSchema = tableSchema
  def getIndexSpec   : IndexSpecification = indexSpec

  def createTable(context: EventContext) : Option[EventError] = {
    context.createTableWithIndex(getTableSchema, getIndexSpec)
  }

  def dropTable(context: EventContext) : Option[EventError] = {
    context.dropTable(getTableName)
  }

  def resolveTable(context: EventContext) : ResolvedTableSchema = {
    context.getTable(getTableName)
  }
}
