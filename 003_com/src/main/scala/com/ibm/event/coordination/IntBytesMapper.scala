/*
 * Appends the four big-endian bytes of values(index) to a shared byte buffer; for example 258
 * appends 0, 0, 1, 2.
 */
package com.ibm.event.coordination

import scala.collection.mutable.ArrayBuffer
import scala.runtime.AbstractFunction1

private final class IntBytesMapper(codec: ByteEncoder, values: Array[Int],
  buffer: ArrayBuffer[Byte]) extends AbstractFunction1[Int, ArrayBuffer[Byte]] with Serializable {

  def appendIntBytes(index: Int): ArrayBuffer[Byte] =
    buffer ++= java.nio.ByteBuffer.allocate(4).putInt(values(index)).array()

  def apply(index: Int) = appendIntBytes(index)
}
