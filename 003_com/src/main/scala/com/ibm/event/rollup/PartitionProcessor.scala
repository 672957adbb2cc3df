/*
 * Rolls up the rows of one Spark partition through the parent unit, which writes into the shared
 * rollup results. Each partition is numbered by the task's partition id offset by the unit's
 * idBase.
 */
package com.ibm.event.rollup

import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import org.apache.spark.util.LongAccumulator

/**
 * roll up on every partition of the dataframe
 */
@SerialVersionUID(0L)
private[rollup] class PartitionProcessor(
  parent: RollUpUnit,
  batchId: Long,
  recordCounter: LongAccumulator,
  rollupState: RollupResults)
    extends ((Iterator[Row]) => Unit) with Serializable {

  def processPartition(p: Iterator[Row]): Unit = {
    // Counts partitions processed, not rows: one per call.
    recordCounter.add(1)
    val ctx = TaskContext.get
    // TaskContext.get is set only inside a running Spark task; for example, partition id 3 with
    // idBase 100 gives 103.
    val partitionNumber = ctx.partitionId + parent.idBase
    parent.rollUpPartition(p, batchId, rollupState, partitionNumber, null)
  }

  def apply(p: Iterator[Row]): Unit = processPartition(p)
}
