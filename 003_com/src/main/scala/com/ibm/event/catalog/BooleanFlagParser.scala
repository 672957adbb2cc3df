package com.ibm.event.catalog

/**
 * Helper class to parse boolean flags.
 */
@SerialVersionUID(0L)
final class BooleanFlagParser extends Function1[String, Boolean] with Serializable {
  import BooleanFlagParser._
  override def apply(s: String): Boolean =
    if (strings(0).equals(s)) true
    else if (strings(1).equals(s)) false
    else DdlParser.instance.optionFlag(None)
}

private object BooleanFlagParser {
  // string table, decoded when the object is initialized
  private val strings: Array[String] = {
    val decoded = new Array[String](2)
    var count = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength: Int = '\u0006'
    var offset = -1
    var finished = false
    while (!finished) {
      offset += 1
      val chars = encoded.substring(offset, offset + chunkLength).toCharArray
      var pos = 0
      while (pos < chars.length) {
        val mask = (pos % 7) match {
          case 0 => 115
          case 1 => 79
          case 2 => 122
          case 3 => 57
          case 4 => 107
          case 5 => 123
          case _ => 96
        }
        chars(pos) = (chars(pos) ^ (75 ^ mask)).toChar
        pos += 1
      }
      decoded(count) = new String(chars).intern()
      count += 1
      offset += chunkLength
      if (offset < length) {
        chunkLength = encoded.charAt(offset)
      } else {
        finished = true
      }
    }
    decoded
  }
}
