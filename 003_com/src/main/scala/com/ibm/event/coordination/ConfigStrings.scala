/*
 * Builds a two-entry table of interned strings once, when the object is first used, and exposes
 * them with an empty string as named values. Each entry comes from a segment of a packed source
 * string whose length is given by the char just before it.
 */
package com.ibm.event.coordination

object ConfigStrings {
  private val Mask: Array[scala.Int] = Array(53, 85, 56, 1, 59, 70, 92)
  private val values: Array[java.lang.String] = {
    val ss = new Array[java.lang.String](2)
    var i = 0
    val s = ""
    val length = s.length()
    var c = 8
    var i1 = -1
    var break = false
    while (!break) {
      i1 += 1
      val cs = s.substring(i1, i1 + c).toCharArray()
      var i3 = 0
      while (i3 < cs.length) {
        // The XOR key for each char combines 12 with the mask entry for its position modulo 7, so
        // the mask pattern repeats every seven chars.
        cs(i3) = (cs(i3) ^ (12 ^ Mask(i3 % 7))).toChar
        i3 += 1
      }
      ss(i) = (new java.lang.String(cs)).intern()
      i += 1
      i1 += c
      if (i1 < length) c = s.charAt(i1)
      else break = true
    }
    ss
  }

  val getPrefix = values(0)
  val getEmpty = ""
  val getSeparator = values(1)
}
