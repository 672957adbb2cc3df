/*
 * Pairs a row's primary key with the Long read at the loader's partitionId, used here as a column
 * index.
 */
package com.ibm.event.rollup.pipeline

import org.apache.spark.sql.Row

private[pipeline] final class RowKeyValuePair(owner: PartitionLoadTask)
    extends (Row => (Row, Long)) with Serializable {
  override def apply(row: Row) = {
    val key = owner.loader.getOwner.rowSchema.getPrimaryKey(row)
    val value = row.getLong(owner.loader.partitionId)
    key -> value
  }
}
