/*
 * Holds the path fragments used to build coordination store paths, all decoded once, when the
 * object initializes, into one array that the named vals read by position.
 */
package com.ibm.event.coordination

import scala.collection.mutable

object ConfigKeys {

  /**
   * Order matters: the first blob's entries come before the second's, and each val below is a
   * fixed index into this combined array.
   */
  private val strings: Array[String] =
    (unpack("", 22, 103) ++ unpack("", 11, 44)).toArray

  private final val pageSize = 4000

  val keyRoot = strings(7)
  val archivePrefix = strings(10)
  val configPrefix = strings(3)
  val countPrefix = strings(4)
  val dataSuffix = strings(11)
  val emptyString = ""
  val indexPrefix = strings(9)
  val leaderPrefix = strings(8)
  val listPrefix = strings(2)
  val lockPrefix = strings(5)
  val metaPrefix = strings(6)
  val nodeSuffix = strings(13)
  val ownerPrefix = strings(0)
  val pagesPrefix = strings(1)
  val stateSuffix = strings(12)

  def getDefaultKey = keyRoot

  /** Splits a blob of length-prefixed entries and unmasks each entry. */
  private def unpack(blob: String, firstLength: Int, key: Int): Seq[String] = {
    val mask = Array(78, 122, 34, 26, 109, 72, 57)
    val entries = mutable.ArrayBuffer[String]()
    var pos = 0
    var length = firstLength
    var more = true
    while (more) {
      // Each char is XORed with the key and a seven-entry mask cycled by position; after an entry,
      // the next blob char gives the following entry's length, which is why the first length is
      // passed in.
      val chars = blob.substring(pos, pos + length).toCharArray
      for (i <- chars.indices)
        chars(i) = (chars(i) ^ key ^ mask(i % 7)).toChar
      entries += new String(chars).intern
      pos += length
      if (pos < blob.length) {
        length = blob.charAt(pos)
        pos += 1
      } else more = false
    }
    entries
  }
}
