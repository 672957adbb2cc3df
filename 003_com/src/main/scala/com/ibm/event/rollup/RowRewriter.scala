/*
 * getTimestamp reads the field named by RollupDefaults.getPrimaryName; withTimestamp copies a row,
 * replacing only the value at columnIndex.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

class RowRewriter(structType: StructType, ordinal: Int, val columnIndex: Int) extends Serializable {

  def getTimestamp(row: Row): Long = row.getAs[Long](RollupDefaults.getPrimaryName)

  def withTimestamp(row: Row, timestamp: Long): Row = {
    def updateTimestamp(index: Int): Any = if (index == columnIndex) timestamp else row(index)
    Row.fromSeq((0 until row.size) map updateTimestamp)
  }
}
