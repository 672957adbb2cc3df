/*
 * Builds a status line naming the database, table, unit index and a key. Its fragments are decoded
 * once, in the companion object, from a single length-prefixed XOR block.
 */
package com.ibm.event.rollup

class TableStatusMessage(owner: RollUpUnit, key: Long) extends (() => String) with Serializable {
  override def apply(): String =
    // The fragment order is 2, two empty parts, 0, 1, so the three identifying values sit together
    // and the key falls between fragments 0 and 1.
    StringContext(TableStatusMessage.parts(2), "", "", TableStatusMessage.parts(0), TableStatusMessage.parts(1))
      .s(owner.databaseName, owner.runner.tableName, owner.index, key)
}

object TableStatusMessage {
  // message fragments, stored encoded as length-prefixed chunks
  private val parts: Array[String] = {
    val encoded = ""
    val keys = Array(90, 53, 90, 14, 52, 57, 70)
    val decoded = new Array[String](3)
    var count = 0
    var chunkLength: Int = 11
    var position = -1
    var done = false
    while (!done) {
      position += 1
      val chars = encoded.substring(position, position + chunkLength).toCharArray
      var i = 0
      while (i < chars.length) {
        // The mask is 33 XOR keys(i mod 7); e.g. for i 0 it is 33 XOR 90, which is 123.
        chars(i) = (chars(i) ^ (33 ^ keys(i % 7))).toChar
        i += 1
      }
      decoded(count) = new String(chars).intern()
      count += 1
      position += chunkLength
      // The char after each chunk is read directly as an Int and gives the length of the next
      // chunk.
      if (position < encoded.length) chunkLength = encoded.charAt(position)
      else done = true
    }
    decoded
  }
}
