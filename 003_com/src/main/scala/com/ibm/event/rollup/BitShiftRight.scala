package com.ibm.event.rollup

/**
 * get the bits if shifting right n bits
 */
@SerialVersionUID(0L)
private[rollup] class BitShiftRight extends ((Int) => Long) with Serializable {
  def apply(n: Int) = n match {
    case 0 => Bits64.allZerosButFirst
    case 63 => Bits64.allZerosButLast
    case _ => Bits64.allZerosButFirst >>> n
  }
}
