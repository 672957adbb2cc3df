package com.ibm.event.rollup

import com.ibm.event.rollup.Roller._

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

/*
 * handles common row manipulation methods
 */
class RowManipulator(schema: StructType, beginTimeFieldIndex: Int, prevTSNFieldIndex: Int)
  extends Serializable {
  /*
   * gets row BEGIN_TIME
   */
  def getBeginTime(row: Row): TimeStamp = row.getAs[TimeStamp](beginTimeField)

  /*
  * Replace the prevTSN field value in a row
  */
  def assignPreTSN(originalRow: Row, tsn: TSN): Row = {
    // This builds a copy of every field and replaces only the value at prevTSNFieldIndex. If that
    // index is outside the row, the copy is unchanged.
    val seq = for (i <- 0 until originalRow.size) yield {
      if (i == prevTSNFieldIndex) tsn
      else originalRow.get(i)
    }
    Row.fromSeq(seq)
  }

}
