package com.ibm.event.coordination

import java.nio.ByteBuffer

final class IntToByteWriter(private val slot: Int,
                            private val values: Array[Int],
                            private val buffer: Array[Byte])
    extends (Int => Unit) {

  override def apply(i: Int): Unit = {
    val bs = ByteBuffer.allocate(4).putInt(values(i)).array
    buffer(slot * 4) = bs(0)
    buffer(slot * 4 + 1) = bs(1)
    buffer(slot * 4 + 2) = bs(2)
    buffer(slot * 4 + 3) = bs(3)
  }

}
