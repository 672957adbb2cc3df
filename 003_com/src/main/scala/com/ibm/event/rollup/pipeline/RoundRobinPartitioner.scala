/*
 * Ignores the path and returns the incremented counter modulo owner.slotCount, e.g. counter 4 with
 * 3 slots gives 2.
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class RoundRobinPartitioner(owner: RollUpContext, var counter: Int)
    extends (String => Int) with Serializable {
  def nextBucket(filePath: String) = {
    counter += 1
    counter % owner.slotCount
  }
  override def apply(filePath: String) = nextBucket(filePath)
}
