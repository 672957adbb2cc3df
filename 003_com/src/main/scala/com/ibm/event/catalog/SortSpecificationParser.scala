/*
 * Turns a parsed pair of column name and ordering keyword into a SortSpecification with one of
 * four ColumnOrder values, by matching the keyword against a four-entry string table. The
 * companion builds that table once, on initialization, by XOR-decoding length-prefixed chunks from
 * two encoded segments. Table indexes 1 and 2 select ascending orders, and 0 and 3 select
 * descending ones.
 */
package com.ibm.event.catalog

import scala.util.parsing.combinator._

/**
 * Helper class to parse sort specification clause.
 */
@SerialVersionUID(0L)
final class SortSpecificationParser extends Function1[Parsers#`~`[String, String], SortSpecification]
  with Serializable {
  import SortSpecificationParser._
  /**
   * A null pair, or a keyword matching no table entry, falls through every case and raises
   * MatchError.
   */
  override def apply(tilde: Parsers#`~`[String, String]): SortSpecification = tilde match {
    case spec if (spec ne null) && strings(1).equals(spec._2) =>
      new SortSpecification(spec._1, ColumnOrder.AscendingNullsLast)
    case spec if (spec ne null) && strings(2).equals(spec._2) =>
      new SortSpecification(spec._1, ColumnOrder.AscendingNullsFirst)
    case spec if (spec ne null) && strings(0).equals(spec._2) =>
      new SortSpecification(spec._1, ColumnOrder.DescendingNullsLast)
    case spec if (spec ne null) && strings(3).equals(spec._2) =>
      new SortSpecification(spec._1, ColumnOrder.DescendingNullsFirst)
  }
}

private object SortSpecificationParser {
  // string table, decoded when the object is initialized
  private val strings: Array[String] = {
    // The count is shared across both segments, so the second segment's entries follow the
    // first's.
    val decoded = new Array[String](4)
    var count = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength: Int = '\n'
    var offset = -1
    var key = 108
    var secondPart = false
    var finished = false
    while (!finished) {
      // Because the offset starts at -1, the first chunk begins at 0, and each later chunk skips
      // its one-character length prefix.
      offset += 1
      val chars = encoded.substring(offset, offset + chunkLength).toCharArray
      var pos = 0
      while (pos < chars.length) {
        val mask = (pos % 7) match {
          case 0 => 60
          case 1 => 12
          case 2 => 21
          case 3 => 72
          case 4 => 116
          case 5 => 63
          case _ => 13
        }
        // The mask cycles every seven positions; position 8 uses mask 12, so with key 108 the
        // character is XORed with 96.
        chars(pos) = (chars(pos) ^ (key ^ mask)).toChar
        pos += 1
      }
      decoded(count) = new String(chars).intern()
      count += 1
      offset += chunkLength
      if (offset < length) {
        chunkLength = encoded.charAt(offset)
      } else if (!secondPart) {
        encoded = ""
        length = encoded.length
        chunkLength = '\u0013'
        offset = -1
        key = 8
        secondPart = true
      } else {
        finished = true
      }
    }
    decoded
  }
}
