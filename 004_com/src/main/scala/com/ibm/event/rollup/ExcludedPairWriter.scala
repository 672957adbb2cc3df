/*
 * Writes key-value pairs to a shared OutputStreamWriter and skips any pair whose key is in a list
 * of excluded column names. Each kept pair is formatted through a template whose literal parts
 * come from a table that the companion object builds once.
 */
package com.ibm.event.rollup

import java.io.OutputStreamWriter

import scala.collection.mutable.ArrayBuffer

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class ExcludedPairWriter(excludedColumns: List[String],
                                               writer: OutputStreamWriter) extends (((String, String)) => Unit)
                                                                                   with Serializable {
  import ExcludedPairWriter.strings

  /** Writes the given key-value pair unless its key is excluded. */
  override def apply(pair: (String, String)): Unit = {
    pair match {
      case (key, value) =>
        // List.contains compares with equals in a linear scan, so each pair costs time in
        // proportion to the number of excluded columns. An empty list lets every pair through.
        if (!excludedColumns.contains(key)) {
          // The template puts the key first and the value second, with strings(0) between them and
          // strings(1) after the value.
          writer.write(StringContext("", strings(0), strings(1)).s(key, value))
        }
    }
  }
}

private[rollup] object ExcludedPairWriter {
  /** String table, decoded at class initialisation. */
  private val strings: Array[String] = decode("", 2, 22)

  /** Decodes a sequence of length-prefixed, XOR-masked strings. */
  private def decode(data: String, firstLength: Int, key: Int): Array[String] = {
    val mask = Array(68, 125, 48, 116, 122, 42, 22)
    val decoded = new ArrayBuffer[String]
    var length = firstLength
    var position = 0
    var more = true
    while (more) {
      val chars = data.substring(position, position + length).toCharArray
      for (j <- chars.indices) {
        // The mask index repeats every 7 chars, so chars 0 and 7 of one entry get the same mask
        // value, while key is applied to every char.
        chars(j) = (chars(j) ^ key ^ mask(j % 7)).toChar
      }
      decoded += new String(chars).intern()
      position += length
      if (position < data.length) {
        length = data.charAt(position)
        position += 1
      } else {
        more = false
      }
    }
    decoded.toArray
  }
}
// scalastyle:on object.name
