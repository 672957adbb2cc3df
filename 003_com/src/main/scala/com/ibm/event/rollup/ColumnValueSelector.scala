package com.ibm.event.rollup

import org.apache.spark.sql.Row

/**
 * adjust value for the specific column, other columns remain unchanged
 */
@SerialVersionUID(0L)
private[rollup] class ColumnValueSelector(parent: RowRewriter, baseRow: Row, adjustedValue: Long)
    extends ((Int) => Any) with Serializable {

  def selectValue(colIdx: Int): Any = {
    if (colIdx == parent.columnIndex) adjustedValue else baseRow.get(colIdx)
  }

  def apply(colIdx: Int): Any = selectValue(colIdx)
}
