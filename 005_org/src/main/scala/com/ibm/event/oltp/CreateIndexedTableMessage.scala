/*
 * Supplies the fallback failure text for the indexed-table check. The text is computed once, when
 * the object initialises, by XORing character i with 82 ^ masks(i % 7), which gives 8 for the
 * first character.
 */
package com.ibm.event.oltp

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
final class CreateIndexedTableMessage(check: CreateIndexedTableCheck)
    extends AbstractFunction0[String] with Serializable {
  def apply(): String = CreateIndexedTableMessage.message
}

object CreateIndexedTableMessage {
  // per-position masks, combined with a fixed key
  private val masks = Array(90, 107, 85, 104, 55, 72, 79)

  private val message: String = {
    val chars = "".toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ (82 ^ masks(i % 7))).toChar
    new String(chars).intern()
  }
}
