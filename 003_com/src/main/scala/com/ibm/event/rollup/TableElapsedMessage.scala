/*
 * Builds a status line from the database name, table name and unit index, followed by the end time
 * and the milliseconds elapsed since startTime as measured when apply runs. Its text fragments
 * live in the companion object and are decoded once into four strings by two passes over
 * length-prefixed XOR chunks.
 */
package com.ibm.event.rollup

class TableElapsedMessage(owner: RollUpUnit, startTime: Long, endTime: Long) extends (() => String) with Serializable {
  override def apply(): String =
    // The fragment order is 3, two empty parts, 2, 0, 1, so database, table and index print back
    // to back, and endTime and elapsed time each sit between decoded fragments.
    StringContext(TableElapsedMessage.parts(3), "", "", TableElapsedMessage.parts(2), TableElapsedMessage.parts(0), TableElapsedMessage.parts(1))
      .s(owner.databaseName, owner.runner.tableName, owner.index, endTime, System.currentTimeMillis() - startTime)
}

object TableElapsedMessage {
  // message fragments, stored encoded as length-prefixed chunks in two blocks
  private val parts: Array[String] = {
    val keys = Array(74, 23, 20, 74, 96, 42, 1)
    val decoded = new Array[String](4)
    var count = 0
    // Reads a chunk of firstLength chars and XORs each with salt XOR keys(i mod 7). It then reads
    // the char after the chunk as the next chunk's length, and repeats until the string ends.
    def decodeAll(encoded: String, firstLength: Int, salt: Int): Unit = {
      var chunkLength: Int = firstLength
      // Starting at -1 lets the first increment land on 0, and each later increment steps past the
      // length char.
      var position = -1
      var done = false
      while (!done) {
        position += 1
        val chars = encoded.substring(position, position + chunkLength).toCharArray
        var i = 0
        while (i < chars.length) {
          chars(i) = (chars(i) ^ (salt ^ keys(i % 7))).toChar
          i += 1
        }
        decoded(count) = new String(chars).intern()
        count += 1
        position += chunkLength
        if (position < encoded.length) chunkLength = encoded.charAt(position)
        else done = true
      }
    }
    // Fills the decoded slots in call order, with count carrying on across both calls.
    decodeAll("", 13, 1)
    decodeAll("", 11, 124)
    decoded
  }
}
