/*
 * Holds one event field's layout and formatting attributes. Its toString interleaves fixed texts
 * from the companion's table with the EventContext name and kind and ten of the field's values.
 * The companion fills that 11-entry table once at initialisation with two decode passes, the
 * second starting where the first stopped.
 */
package com.ibm.event.batch

/**
 * Representation of an event field.
 */
private case class EventField(name: String,
                              label: String,
                              description: String,
                              offset: Int,
                              length: Int,
                              format: String,
                              pattern: String,
                              defaultValue: String,
                              alias: String,
                              separator: Char,
                              nullable: Boolean,
                              sorted: Boolean) {

  override def toString: String =
    // Eleven parts frame ten arguments, and the trailing empty part ends the text right after the
    // last argument.
    new StringContext(EventField.Texts(3), EventField.Texts(10), EventField.Texts(5), EventField.Texts(7),
      EventField.Texts(9), EventField.Texts(8), EventField.Texts(2), EventField.Texts(6), EventField.Texts(0),
      EventField.Texts(1), "")
      .s(EventContext.name, EventContext.kind, name, offset, length, format, pattern, alias, separator, nullable)
}

private object EventField {

  /** Encoded texts, decoded once when the object is initialised. */
  private val Texts: Array[String] = {
    val texts = new Array[String](11)
    // The returned index starts the second pass, so the two passes must run in this order.
    val next = decode(texts, 0, "", '\f', 13)
    decode(texts, next, "", '\u0012', 44)
    texts
  }

  /**
   * Decodes the length-prefixed chunks of `blob` into `texts`, starting at index `start`.
   * Returns the next free index.
   */
  private def decode(texts: Array[String], start: Int, blob: String, firstLength: Char, key: Int): Int = {
    var count = start
    var pos = 0
    // Only the first chunk's length comes from the parameter; each later length is the char just
    // before its chunk.
    var len: Int = firstLength
    var more = true
    while (more) {
      val chars = blob.substring(pos, pos + len).toCharArray
      var k = 0
      while (k < chars.length) {
        // The mask repeats every seven characters, for example k = 8 gives 8 % 7 = 1 and mask 4.
        val mask = k % 7 match {
          case 0 => 116
          case 1 => 4
          case 2 => 84
          case 3 => 47
          case 4 => 56
          case 5 => 29
          case _ => 116
        }
        chars(k) = (chars(k) ^ (key ^ mask)).toChar
        k += 1
      }
      // intern makes equal texts share one instance.
      texts(count) = new String(chars).intern()
      count += 1
      pos += len
      if (pos < blob.length) {
        len = blob.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    count
  }
}
