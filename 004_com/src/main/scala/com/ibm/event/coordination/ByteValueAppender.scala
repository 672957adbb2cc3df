/*
 * Serializable per-index function that decodes an int from the captured byte array at the given
 * index and appends it to the owning block's entry buffer.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class ByteValueAppender(owner: StreamBlock, bytes: Array[Byte]) extends ((Int) => scala.collection.mutable.ArrayBuffer[Option[Int]]) with Serializable {

	/**
	 * Option of an Int value is never empty, so every call appends a Some; the buffer itself is
	 * returned because += yields it.
	 */
	def appendByteAt(i: Int) = owner.getEntries += Option(owner.readInt(bytes, i))

	def apply(i: Int): scala.collection.mutable.ArrayBuffer[Option[Int]] = appendByteAt(i)

}
