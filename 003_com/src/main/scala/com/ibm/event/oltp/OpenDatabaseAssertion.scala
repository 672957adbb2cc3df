/*
 * Wraps a database-open check as a serializable zero-argument function. Applying it calls
 * EventContext.openDatabase with a stored name and asserts, through the RowContext's matchers,
 * that the result shouldBe defined. The companion unpacks that name when the object is
 * initialized.
 */
package com.ibm.event.oltp

import org.scalatest.compatible.Assertion

import scala.runtime.AbstractFunction0

private[oltp] final class OpenDatabaseAssertion(suite: RowContext) extends AbstractFunction0[Assertion] with Serializable {
  final def apply(): Assertion = suite.convertToAnyShouldWrapper(EventContext.openDatabase(OpenDatabaseAssertion.messages(0))).shouldBe(suite.defined)
}

private[oltp] object OpenDatabaseAssertion {
  // Message texts are kept packed and masked; each piece after the first is preceded by its length
  private val messages: Array[String] = {
    val mask = Array(37, 75, 46, 90, 112, 46, 49)
    val decoded = new Array[String](3)
    var count = 0
    val packed = ""
    val key = 110
    var start = 0
    var length = 28
    var more = true
    while (more) {
      // Each piece is read from start to start + length and unmasked with the key XOR the mask
      // entry at its position modulo seven.
      val chars = packed.substring(start, start + length).toCharArray
      for (k <- chars.indices) {
        chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
      }
      decoded(count) = new String(chars).intern
      count += 1
      start += length
      if (start < packed.length) {
        length = packed.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
    decoded
  }
}
