package com.ibm.event.rollup

import org.apache.spark.sql.Row

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class PartitionKeyExtractor(context: RollupContext2) extends (Row => Row)
                                                                                   with Serializable {
/** Extracts the partition key from the given row. */
  override def apply(row: Row): Row = context.metadata.getPartitionKeyQuickAndDirty(row)
}
// scalastyle:on object.name
