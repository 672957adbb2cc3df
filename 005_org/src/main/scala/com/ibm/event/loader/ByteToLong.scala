/*
 * Widens a signed byte to a Long, keeping negative values negative.
 */
package com.ibm.event.loader

class ByteToLong extends (Byte => Long) with Serializable {
  def apply(b: Byte): Long = b.asInstanceOf[Long]
}
