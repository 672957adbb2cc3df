/*
 * Returns a fixed failure-message text as a serializable zero-argument function and ignores the
 * test passed in. The text is XOR-decoded once, when the companion object initialises.
 */
package com.ibm.event.oltp

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
final class DefaultFailureMessage(test: CreateTableWithIndexTest)
    extends AbstractFunction0[String] with Serializable {
  final def apply(): String = DefaultFailureMessage.message
}

object DefaultFailureMessage {
  private val message: String = {
    val keys = Array(63, 2, 85, 115, 73, 12, 42)
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      chars(i) = (chars(i) ^ (122 ^ keys(i % keys.length))).toChar
      i += 1
    }
    new String(chars).intern()
  }
}
