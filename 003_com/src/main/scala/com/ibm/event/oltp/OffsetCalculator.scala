package com.ibm.event.oltp

import org.apache.spark.sql.types.DataType

import scala.runtime.IntRef

/**
  * Calculates the value offset and the null indicator offset of a column,
  * advancing the running offset past both.
  */
@SerialVersionUID(0L)
private[oltp] final class OffsetCalculator(owner: RowBuffer, offset: IntRef)
    extends (((DataType, Boolean)) => (Int, Int)) with Serializable {

  override def apply(x: (DataType, Boolean)): (Int, Int) = {
    val (width, _) = EventContext.InternalRowSerializer(owner.schema)
      .getWidthAlignmentForType(x._1)
    val leadingNull = owner.hasLeadingNullByte(x._1)
    var nullOffset = offset.elem
    if (leadingNull) {
      nullOffset = offset.elem
      if (x._2) {
        offset.elem += 1
      }
    }
    val currentOffset = offset.elem
    offset.elem += width

    if (!leadingNull) {
      nullOffset = offset.elem
      if (x._2) {
        offset.elem += 1
      }
    }
    currentOffset -> nullOffset
  }
}
