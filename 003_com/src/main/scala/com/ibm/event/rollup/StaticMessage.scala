/*
 * Supplies a fixed message string. The string is decoded once, when the companion object
 * initialises, and each call returns it through an interpolator with no arguments.
 */
package com.ibm.event.rollup

class StaticMessage extends (() => String) with Serializable {
  override def apply(): String = {
    StringContext(StaticMessage.message).s()
  }
}

object StaticMessage {
  // message text, stored encoded
  private val message: String = {
    val keys = Array(4, 87, 31, 67, 17, 74, 82)
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      // Each char is XORed with 48 XOR keys(i mod 7), so the mask cycles through the seven keys.
      chars(i) = (chars(i) ^ (48 ^ keys(i % 7))).toChar
      i += 1
    }
    new String(chars).intern()
  }
}
