/*
 * Gives the table-creation test a serializable zero-argument function whose apply returns failure
 * text, which the companion decodes once and interns.
 */
package com.ibm.event.oltp

import scala.runtime.AbstractFunction0

class CreateTableFailureMessage(test : CreateTableTest) extends AbstractFunction0[String] with Serializable {

  def apply : String = CreateTableFailureMessage.message
}

object CreateTableFailureMessage {

  // encoded message text
  private val message : String = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val mask = (i % 7) match {
        case 0 => 21
        case 1 => 85
        case 2 => 13
        case 3 => 55
        case 4 => 16
        case 5 => 49
        case _ => 85
      }
      // Uses the same position-keyed XOR as the index message, with base 112 and its own seven
      // masks.
      chars(i) = (chars(i) ^ (112 ^ mask)).toChar
    }
    new String(chars).intern
  }
}
