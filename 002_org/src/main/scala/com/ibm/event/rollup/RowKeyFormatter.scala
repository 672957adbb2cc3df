package com.ibm.event.rollup

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row

private[rollup] class RowKeyFormatter(columnNames: Option[Seq[String]]) extends Serializable {

  /**
   * A reusable string buffer.
   * Is used to format numbers with leading zeros, without having to
   * allocate a new buffer for every key we create.
   */
  val buffer = new StringBuilder

  /**
   * Format the given integer key with prepended zeros
   * up to a width of six characters.
   */
  def formatShortId(shortId: Int): String = {
    buffer.clear
    val digits = shortId.toString
    buffer.append(RowKeyFormatter.fragments(4))
    buffer.replace(6 - digits.length, 6, digits)
    buffer.toString
  }

  /**
   * Format the given maxTime timestamp with prepended zeros
   * up to a width of twelve characters.
   */
  def formatTimestamp(maxTime: Long) = {
    buffer.clear
    buffer.append(RowKeyFormatter.fragments(2))
    val digits = maxTime.toString
    buffer.replace(12 - digits.length, 12, digits)
    buffer.toString
  }

  /**
   * Format the given longId key with prepended zeros
   * up to a width of sixteen characters.
   */
  def formatLongId(longId: Long) = {
    buffer.clear
    buffer.append(RowKeyFormatter.fragments(1))
    val digits = longId.toString
    buffer.replace(16 - digits.length, 16, digits)
    buffer.toString
  }

  /**
   * Create the concatenation of the string representations of all values
   * inside the row. Each value will be preceded by the '=' character,
   * which itself is used as a NULL value.
   */
  def formatRow(row: Row): String = {
    (0 until row.size).map { i => s"=${row.get(i)}" }.mkString("")
  }

  def formatRowWithColumns(row: Row): String = {
    assert(columnNames.isDefined)
    val seq = columnNames.get
    (0 until row.size).map { i => s"=${seq(i)}:${row.get(i)}" }.mkString("")
  }

  /**
   * Format the key of a data record in the master table.
   * The application has to provide both the roll-up (grouping key)
   * and the longId (unique part of the key).
   */
  def formatKey(rollUp: String, longId: Long) = {
    import RowKeyFormatter.fragments
    s"${rollUp}${fragments(0)}${formatLongId(longId)}${fragments(5)}"
  }

  /**
   * Format a key for an extent file from the roll-up,
   * the minTime timestamp and the maxTime value.
   */
  def formatRange(rollUp: String, minTime: Long, maxTime: Long) = {
    import RowKeyFormatter.fragments
    s"${rollUp}${fragments(3)}${formatTimestamp(minTime)}${fragments(7)}${formatLongId(maxTime)}"
  }

  def formatWithId(rollUp: String, longId: Long) = {
    import RowKeyFormatter.fragments
    s"${rollUp}${fragments(6)}${formatTimestamp(longId)}"
  }

  def formatRowRange(rollUp: String, row: Row, minTime: Long, maxTime: Long) = {
    import RowKeyFormatter.fragments
    if (row != null) {
      s"${rollUp}${formatRow(row)}${fragments(3)}${formatTimestamp(minTime)}${fragments(7)}${formatLongId(maxTime)}"
    } else {
      formatRange(rollUp, minTime, maxTime)
    }
  }

  /**
   * Format a key for an extent file with the given anchor
   * inserted after the roll-up. Falls back to formatRange
   * if no anchor is given.
   */
  def formatNamedRange(
      rollUp: String,
      anchor: String,
      minTime: Long,
      maxTime: Long) = {
    import RowKeyFormatter.fragments
    if (anchor != null) {
      s"${rollUp}${anchor}${fragments(3)}${formatTimestamp(minTime)}${fragments(7)}${formatLongId(maxTime)}"
    } else {
      formatRange(rollUp, minTime, maxTime)
    }
  }

  /**
   * Strip the last segment of the given key and
   * append the formatted longId.
   */
  def formatStrippedKey(rollUp: String, longId: Long) = {
    import RowKeyFormatter._
    PathSegments.stripLastSegment(rollUp) + s"${fragments(7)}${formatLongId(longId)}"
  }

  /**
   * Append the formatted longId suffix to a stripped key.
   */
  def formatSuffixed(stripped: String, longId: Long) = {
    import RowKeyFormatter._
    stripped + s"${fragments(7)}${formatLongId(longId)}"
  }

}

private[rollup] object RowKeyFormatter {

  /**
   * Path utility methods, forwarded to PathSegments object.
   */

  def relativePath(basePath: Path, fullPath: Path): String = PathSegments.relativize(basePath, fullPath)
  def removeSeparator(rowKey: String): String = PathSegments.removeSeparator(rowKey)
  def insertSeparator(rowKey: String): String = PathSegments.insertSeparator(rowKey)
  def parseTimestamp(relativePath: String): Long = PathSegments.parseTimestamp(relativePath)
  def extractBody(relativePath: String): String = PathSegments.extractBody(relativePath)
  def stripLastSegment(rowKey: String): String = PathSegments.stripLastSegment(rowKey)

  /**
   * Decoded string constants.
   */
  private final val fragments: Array[String] = {
    val result = new Array[String](8)
    var count = 0
    for ((source, seed) <- Seq(("", 94), ("", 83))) {
      var pos = -1
      var length = 2
      var more = true
      while (more) {
        pos += 1
        val chars = source.substring(pos, pos + length).toCharArray
        for (i <- chars.indices) {
          val k = (i % 7) match {
            case 0 => 35
            case 1 => 64
            case 2 => 126
            case 3 => 120
            case 4 => 92
            case 5 => 4
            case _ => 119
          }
          chars(i) = (chars(i) ^ (seed ^ k)).toChar
        }
        result(count) = new String(chars).intern
        count += 1
        pos += length
        // each further segment is preceded by its length
        if (pos < source.length) length = source.charAt(pos) else more = false
      }
    }
    result
  }

}
