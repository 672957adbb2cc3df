/*
 * Serializable function that stores each (row, id) pair in the owner's rowIds through put and
 * returns what put gives back.
 */
package com.ibm.event.rollup.writer

import org.apache.spark.sql.Row

final class RowIdMapper(owner: RowStore) extends Serializable with ((Tuple2[Row, Long]) => Long) {
  outer =>

  override def apply(v1: (Row, Long)) = v1 match {
    case (row, id) => mapRow(row, id)
  }

  @inline def mapRow(row: Row, id: Long): Long = owner.rowIds.put(row, id)
}
