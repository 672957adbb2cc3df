/*
 * Writes one int from values into a shared byte buffer as four big-endian bytes, inside the block
 * reserved for slot.
 */
package com.ibm.event.coordination

import java.nio.ByteBuffer

final class IntToByteWriter(private val slot: Int,
                            private val values: Array[Int],
                            private val buffer: Array[Byte])
    extends (Int => Unit) {

  override def apply(i: Int): Unit = {
    val bs = ByteBuffer.allocate(4).putInt(values(i)).array
    // Each slot spans values.length ints, so slot 2 with three values and i 1 gives (2*3+1)*4 =
    // 28, filling bytes 28 to 31.
    val o = (slot * values.length + i) * 4
    buffer(o) = bs(0)
    buffer(o + 1) = bs(1)
    buffer(o + 2) = bs(2)
    buffer(o + 3) = bs(3)
  }

}
