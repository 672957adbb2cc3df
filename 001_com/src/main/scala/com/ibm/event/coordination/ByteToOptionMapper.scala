/*
 * Serializable function that decodes the byte array at a given index through the owner and appends
 * the Option-wrapped result to the owner's results buffer.
 */
package com.ibm.event.coordination

import scala.collection.mutable.ArrayBuffer

final class ByteToOptionMapper(owner: ConditionSet, data: Array[Byte])
    extends Serializable with (Int => ArrayBuffer[Option[Int]]) {
  outer =>

  override def apply(v1: Int) = readByte(v1)

  @inline def readByte(i: Int) = {
    owner.results += Option(owner.decode(data, i))
  }
}
