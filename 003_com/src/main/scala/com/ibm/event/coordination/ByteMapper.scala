/*
 * Maps an index to an int read from a fixed byte array through the cursor, appending it as an
 * Option to the cursor's pages.
 */
package com.ibm.event.coordination

import scala.collection.mutable.ArrayBuffer
import scala.runtime.AbstractFunction1

private final class ByteMapper(codec: DataCursor, buffer: Array[Byte])
  extends AbstractFunction1[Int, ArrayBuffer[Option[Int]]] with Serializable {

  def mapByte(index: Int): ArrayBuffer[Option[Int]] =
   codec.getPages += Option(codec.readIntAt(buffer, index))

  def apply(index: Int) = mapByte(index)
}
