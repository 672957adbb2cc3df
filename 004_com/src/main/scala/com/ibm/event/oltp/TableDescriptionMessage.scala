/*
 * Formats a description of a Target by placing it between two fixed strings. Those strings are
 * decoded once into the companion's two-slot array from length-prefixed XOR-encoded text, and
 * apply reads only target.
 */
package com.ibm.event.oltp

import com.ibm.event.api.Target

private final class TableDescriptionMessage(owner: TargetHandler, target: Target)
    extends (() => String) with Serializable {

  override def apply: String =
    // strings(1) comes before the target and strings(0) after it, the reverse of their storage
    // order.
    StringContext(TableDescriptionMessage.strings(1), TableDescriptionMessage.strings(0)).s(target)
}

private object TableDescriptionMessage {

  // Splits the length-prefixed segments and XOR-decodes each one with the key and a position-dependent mask.
  private final val strings: Array[String] = {
    val result = new Array[String](2)
    val encoded = ""
    var count = 0
    var segmentLength = 63
    var position = 0
    var more = true
    while (more) {
      val chars = encoded.substring(position, position + segmentLength).toCharArray
      for (i <- chars.indices)
        chars(i) = (chars(i) ^ (108 ^ keyMask(i % 7))).toChar
      result(count) = new String(chars).intern()
      count += 1
      position += segmentLength
      if (position < encoded.length) {
        // The char after each segment gives the next segment's length as its numeric code.
        segmentLength = encoded.charAt(position)
        position += 1
      } else {
        more = false
      }
    }
    result
  }

  private[this] def keyMask(k: Int) = k match {
    case 0 => 58
    case 1 => 95
    case 2 => 4
    case 3 => 37
    case 4 => 109
    case 5 => 38
    case 6 => 62
  }
}
