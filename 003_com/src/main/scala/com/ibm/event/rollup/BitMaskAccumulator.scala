/*
 * Clears one bit of a shared mutable long in place by ANDing it with the position's mask from
 * Bits64.zeroMasksForPos.
 */
package com.ibm.event.rollup

import scala.runtime.LongRef

/**
 * update mask in inplace manner
 */
@SerialVersionUID(0L)
private[rollup] class BitMaskAccumulator(mask: LongRef) extends ((Int) => Unit) with Serializable {
  def apply(pos: Int) = {
    mask.elem &= Bits64.zeroMasksForPos(pos)
  }
}
