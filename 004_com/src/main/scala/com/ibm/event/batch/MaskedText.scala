package com.ibm.event.batch

import scala.collection.mutable.ArrayBuffer

/**
 * decodes string constants which are stored in masked form
 */
private[batch] object MaskedText {

  /** unmasks one string: every char is xor-ed with the key and a position dependent mask value */
  def unmask(text: String, key: Int, mask: Seq[Int]): String = {
    val chars = text.toCharArray
    for (k <- chars.indices)
      chars(k) = (chars(k) ^ (key ^ mask(k % mask.length))).toChar
    new String(chars).intern
  }

  /**
   * unmasks several strings packed into one text; the first one has the given length,
   * every later one is preceded by a char holding its length
   */
  def unmaskAll(text: String, firstLength: Int, key: Int, mask: Seq[Int]): Array[String] = {
    val result = ArrayBuffer[String]()
    var length = firstLength
    var start = 0
    var done = false
    while (!done) {
      result += unmask(text.substring(start, start + length), key, mask)
      start += length
      if (start < text.length) {
        length = text.charAt(start)
        start += 1
      } else
        done = true
    }
    result.toArray
  }
}
