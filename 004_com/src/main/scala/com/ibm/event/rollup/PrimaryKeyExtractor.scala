package com.ibm.event.rollup

import org.apache.spark.sql.Row

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class PrimaryKeyExtractor(metadata: RollupMetadata) extends (Row => Row)
                                                                                  with Serializable {
  /** Extracts the primary key from the given row. */
  override def apply(row: Row): Row = {
    // scalastyle:on object.name
    metadata.context.metadata.getPrimaryKey(row)
  }
}
