/*
 * Serializable function that asks the owning RollUpUnit's runner for the partition key of each
 * Row.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row

class PartitionKeyExtractor(owner: RollUpUnit) extends (Row => Row) with Serializable {
  override def apply(row: Row): Row = owner.runner.getPartitionKeyQuickAndDirty(row)
}
