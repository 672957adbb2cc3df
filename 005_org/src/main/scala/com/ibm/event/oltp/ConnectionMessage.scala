/*
 * Builds a text message around an ApiConnection. The class is a no-argument function whose apply
 * puts the connection's string form between two entries of a table held by the companion object.
 * That table is filled once, on first use of the companion, by a loop that reads length-prefixed
 * segments and XORs their characters.
 */
package com.ibm.event.oltp

import com.ibm.event.api.ApiConnection

final private class ConnectionMessage(connection: ApiConnection) extends (() => String) {

  override def apply(): String = {
    // The entry at position 1 goes before the connection and the entry at position 0 goes after
    // it.
    s"${ConnectionMessage.literals(1)}$connection${ConnectionMessage.literals(0)}"
  }

}

private object ConnectionMessage {
  private val literals = {
    val values = new Array[String](2)
    var i = 0
    val string = ""
    val length = string.length
    var c: Char = 63
    var offset = -1
    var finished = false
    do {
      offset = offset + 1
      // Each segment starts just after the current offset and is c characters long, starting with
      // 63; the character right after a segment holds the next segment's length.
      val array = string.substring(offset, offset + c).toCharArray
      var index = 0
      while (index < array.length) {
        // The mask is 68 XOR a value picked by index % 7, and index restarts at 0 for each
        // segment; for example, index 8 uses 68 ^ 92.
        array(index) = (array(index).toInt ^ (68 ^ {
          (index % 7: @annotation.switch) match {
            case 0 =>
              63
            case 1 =>
              92
            case 2 =>
              9
            case 3 =>
              107
            case 4 =>
              118
            case 5 =>
              64
            case _ =>
              11
          }
        })).toChar
        index = index + 1
      }
      values(i) = new String(array).intern()
      i = i + 1
      offset = offset + c
      if (offset < length) {
        c = string.charAt(offset)
      } else {
        finished = true
      }
    } while (!finished)
    values
  }
}
