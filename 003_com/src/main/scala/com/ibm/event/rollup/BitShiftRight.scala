package com.ibm.event.rollup

/**
 * get the bits if shifting right n bits
 */
@SerialVersionUID(0L)
private[rollup] class BitShiftRight extends ((Int) => Long) with Serializable {
  def apply(n: Int) = n match {
    case 0 => BitLayout.instance.word
    case 63 => BitLayout.instance.highBit
    case _ => BitLayout.instance.word >>> n
  }
}
