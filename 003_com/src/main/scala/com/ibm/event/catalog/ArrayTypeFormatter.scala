package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._
import org.apache.spark.sql.types.DataType

private final class ArrayTypeFormatter extends ((~[~[Option[Int], (DataType, Boolean)], (DataType, Boolean)]) => String) {
  // decodes the packed literal: each chunk is XOR-ed with a seed and a key cycling over seven values,
  // the character after a chunk gives the length of the next one
  private[this] val formatParts: Array[String] = {
    val parts = new Array[String](2)
    val encoded = ""
    val length = encoded.length
    val seed = 103
    var partIndex = 0
    var chunkLength: Int = '"'
    var offset = -1
    var done = false
    while (!done) {
      offset += 1
      val chars = encoded.substring(offset, offset + chunkLength).toCharArray
      var index = 0
      while (index < chars.length) {
        val key = index % 7 match {
          case 0 => 92
          case 1 => 7
          case 2 => 61
          case 3 => 46
          case 4 => 70
          case 5 => 79
          case _ => 116
        }
        chars(index) = (chars(index) ^ (seed ^ key)).toChar
        index += 1
      }
      parts(partIndex) = new String(chars).intern()
      partIndex += 1
      offset += chunkLength
      if (offset < length) {
        chunkLength = encoded.charAt(offset)
      } else {
        done = true
      }
    }
    parts
  }
  def apply(parsed: ~[~[Option[Int], (DataType, Boolean)], (DataType, Boolean)]): String = parsed match {
    case ~(~(_, elementType), _) if elementType._2 => StringContext(formatParts(1), formatParts(0)).s(elementType)
  }
}
