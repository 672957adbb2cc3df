/*
 * Encodes a string with the charset held by CharsetHolder and returns the bytes wrapped as
 * ArrayOps.
 */
package com.ibm.event.bench

import scala.collection.mutable.ArrayOps

final class StringToBytes extends (String => ArrayOps[Byte]) with Serializable
{
  def apply(s: String): ArrayOps[Byte] = s.getBytes(CharsetHolder.holder.charset)
}
