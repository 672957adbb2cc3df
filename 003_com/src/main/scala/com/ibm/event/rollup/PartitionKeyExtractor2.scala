package com.ibm.event.rollup

import org.apache.spark.sql.Row

/**
 * get the partition key of each row
 */
@SerialVersionUID(0L)
private[rollup] class PartitionKeyExtractor2(parent: RollUpUnit) extends ((Row) => Row) with Serializable {

  /**
    * get the partition key of a row from the table schema
    */
  private def generatePartitionKeys(r: Row) = {
    parent.tableSchema.getPartitionKeyQuickAndDirty(r)
  }

  def apply(r: Row) = generatePartitionKeys(r)
}
