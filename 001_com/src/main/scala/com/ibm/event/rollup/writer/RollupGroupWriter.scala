/*
 * Writes one keyed group of rows by sorting them, passing each sorted index to an emitter that
 * receives this writer and its public side writers and counters, then writing the key plus the
 * first sorted row's version.
 */
package com.ibm.event.rollup.writer

import scala.runtime.IntRef

import com.ibm.event.rollup.RowAccessor

import org.apache.spark.sql.Row
import org.apache.spark.sql.b.a.a.a.b

/**
 * row group writer
 */
class RollupGroupWriter(owner: RollupGroupTask,
                        val leftWriter: b,
                        val rightWriter: b,
                        val leftRowCount: IntRef,
                        val rightRowCount: IntRef,
                        writer: b,
                        val rowAccessor: RowAccessor)
    extends (((Row, Seq[Row])) => Unit) with Serializable {

  /**
   * write single group
   */
  final def writeGroup(group: (Row, Seq[Row])): Unit = {
    val (groupKey: Row, rows: Seq[Row]) = group

    // The group must hold at least one row, because the summary row takes the head of this
    // sequence.
    val sortedRowSequence = rows.sortWith(new GroupRowComparator(this))

    // The emitter runs once per index, in sorted order, before the summary row is written.
    sortedRowSequence.indices.foreach(new GroupRowEmitter(this, sortedRowSequence))

    // write data
    writer.a(
      Row.fromSeq(groupKey.toSeq :+
        rowAccessor.getVersion(sortedRowSequence.head)))
  }

  override def apply(group: (Row, Seq[Row])): Unit = writeGroup(group)
}
