/*
 * Callback contract for receiving arrays of rollup summary elements and a completion notice.
 */
package com.ibm.event.rollup

private[rollup] trait PartitionListener {
  def onPartitions(partitions: Array[Cpackage.RollupSummaryElement])
  def onComplete
}
