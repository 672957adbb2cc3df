/*
 * Stores the Long at keyIndex under the row's primary key, so the last row wins. It returns the
 * previous value, or 0 when the key was absent.
 */
package com.ibm.event.rollup.pipeline

import java.util

import org.apache.spark.sql.Row

private[pipeline] final class LastValueByKey(owner: RollUpContext, keyIndex: Int, lastMap: util.HashMap[Row, Long])
    extends (Row => Long) with Serializable {
  override def apply(row: Row) = {
    val key = owner.rowSchema.getPrimaryKey(row)
    val value = row.getLong(keyIndex)
    lastMap.put(key, value)
  }
}
