/*
 * Packs a partition and a time into one Long key and splits it back; unpack returns the partition
 * first and narrows the time to Int.
 */
package com.ibm.event.rollup

object PackingCodec {
  def unpack(key: Long): Tuple2[Long, Int] = {
    val time = key & PackingCodec.timeMask
    val partition = (key >>> 26) & PackingCodec.partitionMask
    partition -> time.intValue
  }
  def pack(partition: Long, time: Long): Long = {
    Bits64.allZerosButFirst | (partition << 26) | time
  }
  private val timeMask = Bits64.allOnes >>> 38
  private val partitionMask = Bits64.allOnes >>> 27
}
