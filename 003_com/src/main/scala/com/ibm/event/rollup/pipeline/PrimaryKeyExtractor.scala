/*
 * Maps a row to its primary-key row through the owner's schema.
 */
package com.ibm.event.rollup.pipeline

import org.apache.spark.sql.Row

private[pipeline] final class PrimaryKeyExtractor(owner: RollUpContext) extends (Row => Row) with Serializable {
  override def apply(row: Row) = owner.schema.getPrimaryKey(row)
}
