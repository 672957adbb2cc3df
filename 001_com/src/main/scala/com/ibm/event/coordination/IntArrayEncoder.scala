/*
 * Serializable function that appends the array element at a given index to the byte buffer as four
 * big-endian bytes.
 */
package com.ibm.event.coordination

import java.nio.ByteBuffer

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

final class IntArrayEncoder(owner: EncoderOwner, values: Array[Int], buffer: mutable.ArrayBuffer[Byte])
    extends Serializable with (Int => ArrayBuffer[Byte]) {
  outer =>

  override def apply(v1: Int) = appendInt(v1)

  @inline def appendInt(i: Int) = {
    // For example, 258 appends 0, 0, 1, 2.
    buffer ++= ByteBuffer.allocate(4).putInt(values(i)).array()
  }
}
