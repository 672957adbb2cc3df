package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer
import scala.runtime.IntRef
import org.apache.spark.sql.Row
import org.apache.spark.sql.b.a.a.a.b

class RowAccumulator(context: RollupContext, batchStart: Long, table: b, columns: ColumnSet, count: IntRef, buffer: ArrayBuffer[Row], sink: RowRewriter) extends (((Row, Seq[Row])) => Unit) with Serializable {
  // hands each group of rows to the unit and keeps the shared running count
  def accumulate(tuple: (Row, Seq[Row])): Unit = tuple match {
    case (_, rows) =>
      count.elem = context.rollUpUnit.accumulateRows(rows, buffer, context.runner, sink, table, columns, batchStart, count.elem);
  }

  def apply(tuple: (Row, Seq[Row])): Unit = accumulate(tuple)
}
