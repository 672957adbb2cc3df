/*
 * Widens a Byte to a Long, packaged as a serializable function value.
 */
package com.ibm.event.bench

final class ByteToLong extends (Byte => Long) with Serializable
{
  def byteToLong(b: Byte): Long = b.toLong
  def apply(b: Byte): Long = byteToLong(b)
}
