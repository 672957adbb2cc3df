package com.ibm.event.catalog

import scala.util.hashing.MurmurHash3

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.{CatalystTypeConverters, InternalRow}
import org.apache.spark.sql.types.StructType

/**
  * The schema of an engine table: its columns, sharding columns, primary key columns and the
  * optional partition columns of its groomed files.
  */
case class TableSchema(tableName: String,
                       schema: StructType,
                       shardingColumns: Seq[String],
                       pkColumns: Seq[String],
                       partitionColumns: Option[Seq[String]] = None) {

  @transient private lazy val shardingIdx = shardingColumns.map(schema.fieldIndex)
  @transient private lazy val pkIdx = pkColumns.map(schema.fieldIndex)
  @transient private lazy val partitionIdx = partitionColumns.map(_.map(schema.fieldIndex))

  def primaryKeySchema: StructType = StructType(pkColumns.map(schema(_)))

  def partitionKeySchema: Option[StructType] = partitionColumns.map(cols => StructType(cols.map(schema(_))))

  def getPrimaryKey(row: Row): Row = Row.fromSeq(pkIdx.map(row.get))

  /** The primary key of an internal row of the full table schema, with Scala values as in a Row. */
  def getPrimaryKey(row: InternalRow): Row = Row.fromSeq(pkIdx.map(i =>
    CatalystTypeConverters.convertToScala(row.get(i, schema(i).dataType), schema(i).dataType)))

  /** The partition key of a row of the full table schema; the table must have partition columns. */
  def getPartitionKeyQuickAndDirty(row: Row): Row = Row.fromSeq(partitionIdx.get.map(row.get))

  /**
    * The hash of a row's sharding column values. Every writer and the engine place a row by it:
    * shard = TableSchema.shardOf(hash, numShards).
    */
  def computeShardHash(row: Row): Int = MurmurHash3.orderedHash(shardingIdx.map(row.get))
}

object TableSchema {
  /** The shard, 0 until numShards, that a row with the given shard hash belongs to. */
  def shardOf(shardHash: Int, numShards: Int): Int = Math.floorMod(shardHash, numShards)
}

/**
  * A table schema as the engine resolved it: with its ids, table group, indexes, shard count,
  * schema version and TTL.
  */
class ResolvedTableSchema(tableName: String,
                          schema: StructType,
                          shardingColumns: Seq[String],
                          pkColumns: Seq[String],
                          val tableID: Long,
                          val tableGroupName: String,
                          val tableGroupID: Long,
                          val indexes: Seq[IndexSpecification] = Nil,
                          val primaryKeyIndex: Option[IndexSpecification] = None,
                          partitionKeys: Option[Seq[String]] = None)
  extends TableSchema(tableName, schema, shardingColumns, pkColumns, partitionKeys) {

  var numShards: Int = 0
  private var schemaVersion: Long = 0L
  private var ttlValue: Option[Long] = None

  def setSchemaVersion(version: Long): Unit = schemaVersion = version
  def getSchemaVersion: Long = schemaVersion
  def setTtlValue(ttl: Long): Unit = ttlValue = Some(ttl)

  def tableIndexes: Seq[IndexSpecification] = indexes

  def toBaseTableSchema: TableSchema =
    TableSchema(tableName, schema, shardingColumns, pkColumns, partitionColumns)

  // the indexes point back at this schema, so they stay out of the string
  override def toString: String =
    s"ResolvedTableSchema($tableName,$schema,$shardingColumns,$pkColumns,$partitionColumns," +
      s"$tableID,$tableGroupName,$tableGroupID,$schemaVersion,$ttlValue)"
}

/** An index of a table: equality columns, sort columns and included columns. */
case class IndexSpecification(indexName: String,
                              var tableSchema: TableSchema,
                              equalColumns: Seq[String],
                              sortColumns: Seq[SortSpecification] = Nil,
                              includeColumns: Seq[String] = Nil,
                              indexID: Option[Int] = None) {
  // The engine assigns the id, so an index read back from the engine equals the one it was
  // created from.
  override def equals(other: Any): Boolean = other match {
    case i: IndexSpecification => indexName == i.indexName && tableSchema == i.tableSchema &&
      equalColumns == i.equalColumns && sortColumns == i.sortColumns && includeColumns == i.includeColumns
    case _ => false
  }
  override def hashCode: Int = (indexName, tableSchema, equalColumns, sortColumns, includeColumns).hashCode
}

object IndexSpecification {
  val defaultSortSpecs: Seq[SortSpecification] = Nil
  val defaultIncludedFields: Seq[String] = Nil
}

case class SortSpecification(columnName: String, order: ColumnOrder = ColumnOrder.AscendingNullsLast)

sealed trait ColumnOrder

object ColumnOrder {
  case object AscendingNullsLast extends ColumnOrder
  case object AscendingNullsFirst extends ColumnOrder
  case object DescendingNullsLast extends ColumnOrder
  case object DescendingNullsFirst extends ColumnOrder
}
