package com.ibm.event.rollup

import com.ibm.event.rollup.Roller._

/*
 * formats TSN by combining blockID and offset, or splitting TSN into a pair of (blockID, offset)
 */
object TSNFormatter {
  /*
   * bit mask where offset bits are 1's
   */
  private val offsetMask = Bits64.allOnes >>> 38

  /*
   * bit mask where blockID bits are 1's
   */
  private val blockIDMask = Bits64.allOnes >>> 27

  /*
   * encode TSN by combining given groomed blockID and offset
   */
  def encodeRollerTSN(blockID: Long, offset: Long): TSN = {
    // The offset fills the bits below 26 and the blockID is shifted above them. The offset is not
    // masked, so it must be below 2^26. Example: blockID 3, offset 5 gives 201326597, plus the
    // leading flag bit.
    Bits64.allZerosButFirst |
      (blockID << 26) | offset
  }

  /*
   * decode TSN into groomed blockID and offset as (blockID, offset)
   */
  def decodeRollerTSN(tsn: TSN): (Long, Int) = {
    val offset = (tsn & offsetMask).toInt
    val blockID = (tsn >>> 26) & blockIDMask
    (blockID, offset)
  }
}
