/*
 * Serializable function that pairs each row with the shared counter's current value and then
 * increments the counter; starting from 0, rows come out as (r0, 0), (r1, 1).
 */
package com.ibm.event.rollup.writer

import org.apache.spark.sql.Row

import scala.runtime.IntRef

final class RowIndexer(owner: WriterContext, counter: IntRef) extends Serializable with (Row => Tuple2[Row, Int]) {
  outer =>

  override def apply(row: Row) = {
    val out = row -> counter.elem
    counter.elem = counter.elem + 1
    out
  }
}
