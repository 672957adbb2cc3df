/*
 * Builds fifteen interned strings at first use from two packed blocks. Each char is XORed with its
 * block's key combined with a seven-entry mask. The results are published as named column
 * constants whose index order differs from their declaration order.
 */
package com.ibm.event.coordination

object FieldNames {
  private val Mask: Array[scala.Int] = Array(86, 85, 99, 114, 127, 78, 41)
  private val names: Array[java.lang.String] = {
    val ss = new Array[java.lang.String](15)
    var i = 0
    var s = ""
    var length = s.length()
    var c = 14
    var key = 70
    var secondPart = false
    var i1 = -1
    var break = false
    while (!break) {
      i1 += 1
      val cs = s.substring(i1, i1 + c).toCharArray()
      var i3 = 0
      while (i3 < cs.length) {
        cs(i3) = (cs(i3) ^ (key ^ Mask(i3 % 7))).toChar
        i3 += 1
      }
      ss(i) = (new java.lang.String(cs)).intern()
      i += 1
      i1 += c
      // When the first block runs out, the loop switches to the second block once, with a new
      // first segment length and key. Reaching the end of the second block stops it.
      if (i1 < length) c = s.charAt(i1)
      else if (!secondPart) {
        // the remaining entries come from a second block with its own key
        s = ""
        length = s.length()
        c = 4
        key = 98
        i1 = -1
        secondPart = true
      }
      else break = true
    }
    ss
  }
  val getBlank = ""
  val getTableName = names(7)
  val getKeyColumn = names(4)
  val getValueColumn = names(5)
  val getTypeColumn = names(6)
  val getSizeColumn = names(8)
  val getOffsetColumn = names(9)
  val getIdColumn = names(0)
  val getTimeColumn = names(2)
  val getFlagColumn = names(11)
  val getCountColumn = names(14)
  val getLabelColumn = names(1)
  val getIndexColumn = names(12)
  val getDataColumn = names(3)
  val getStatusColumn = names(13)
  val getHashColumn = names(10)
  val getSuffix = ""
}
