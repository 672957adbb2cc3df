/*
 * Reads the next long from the buffer into values(i), which moves the position eight bytes. It
 * then prints the long in hexadecimal after the shared prefix, with no newline.
 */
package com.ibm.event.oltp

import java.nio.ByteBuffer

@SerialVersionUID(0L)
private[oltp] final class LongHexPrinter(buffer: ByteBuffer,
                                         values: Array[Long])
    extends (Int => Unit) with Serializable {

  override def apply(i: Int): Unit = {
    values(i) = buffer.getLong
    print(LongHexPrinter.prefix +
      java.lang.Long.toHexString(values(i)) + "")
  }
}

object LongHexPrinter {

  private val prefix = ""
}
