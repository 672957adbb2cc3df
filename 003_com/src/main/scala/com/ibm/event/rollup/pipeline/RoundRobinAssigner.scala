/*
 * Ignores the name and gives the next slot: the counter is incremented, then taken modulo
 * owner.slotCount. With counter 0 and three slots, calls give 1, 2 and 0.
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class RoundRobinAssigner(owner: RollUpContext, var counter: Int)
    extends (String => Int) with Serializable {
  def nextSlot(stateName: String) = {
    counter += 1 //todo check overflow
    counter % owner.slotCount
  }
  override def apply(stateName: String) = nextSlot(stateName)
}
