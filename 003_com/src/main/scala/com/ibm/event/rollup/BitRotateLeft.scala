package com.ibm.event.rollup

/**
 * combine the bit pattern shifted left by 64 - n with the pattern shifted right by n + 1,
 * using the full word at position 0 and 63
 */
@SerialVersionUID(0L)
private[rollup] class BitRotateLeft extends ((Int) => Long) with Serializable {
  def apply(n: Int) = (if (n == 0) Bits64.allZeros else Bits64.allOnes << (64 - n)) | (if (n == 63) Bits64.allZeros else Bits64.allOnes >>> (n + 1))
}
