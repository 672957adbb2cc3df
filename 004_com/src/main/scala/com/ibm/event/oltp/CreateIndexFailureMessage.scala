/*
 * Gives the index-creation test a serializable zero-argument function whose apply returns failure
 * text, which the companion decodes once and interns.
 */
package com.ibm.event.oltp

import scala.runtime.AbstractFunction0

class CreateIndexFailureMessage(test : CreateTableWithIndexTest) extends AbstractFunction0[String] with Serializable {

  def apply : String = CreateIndexFailureMessage.message
}

object CreateIndexFailureMessage {

  // encoded message text
  private val message : String = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val mask = (i % 7) match {
        case 0 => 1
        case 1 => 86
        case 2 => 92
        case 3 => 79
        case 4 => 34
        case 5 => 96
        case _ => 84
      }
      // XORs each char with 40 ^ mask, where the mask repeats every seven positions.
      chars(i) = (chars(i) ^ (40 ^ mask)).toChar
    }
    new String(chars).intern
  }
}
