/*
 * Returns the fallback failure text for the plain table check. The text is computed once, when the
 * object initialises, by XORing character i with 102 ^ masks(i % 7), so the first character uses
 * 58.
 */
package com.ibm.event.oltp

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
final class CreateTableMessage(check: CreateTableCheck)
    extends AbstractFunction0[String] with Serializable {
  def apply(): String = CreateTableMessage.message
}

object CreateTableMessage {
  // per-position masks, combined with a fixed key
  private val masks = Array(92, 99, 52, 58, 94, 82, 3)

  private val message: String = {
    val chars = "".toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ (102 ^ masks(i % 7))).toChar
    new String(chars).intern()
  }
}
