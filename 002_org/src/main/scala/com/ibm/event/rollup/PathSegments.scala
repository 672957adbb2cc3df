package com.ibm.event.rollup

import org.apache.hadoop.fs.Path

private[rollup] object PathSegments extends Serializable {

  /**
   * Decoded string constants.
   */
  private final val fragments: Array[String] = {
    val result = new Array[String](5)
    var count = 0
    for ((source, seed) <- Seq(("", 123), ("", 50))) {
      var pos = -1
      var length = 2
      var more = true
      while (more) {
        pos += 1
        val chars = source.substring(pos, pos + length).toCharArray
        for (i <- chars.indices) {
          val k = (i % 7) match {
            case 0 => 105
            case 1 => 98
            case 2 => 49
            case 3 => 44
            case 4 => 19
            case 5 => 13
            case _ => 108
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

  /**
   * Strips the last segment of a key relative to the extent's base path.
   *
   * @param relativePath the key to be stripped.
   *
   * @return the stripped key for this extent.
   */
  def stripLastSegment(relativePath: String): String = {
    relativePath.substring(0, relativePath.lastIndexOf(PathSegments.fragments(3)))
  }

  /**
   * Extract the `body` of an extent name, skipping a header
   * and a trailer of fixed length.
   */
  def extractBody(fileName: String): String = {
    val lastDash = fileName.lastIndexOf("")
    fileName.substring(lastDash + 1 + headerLength, fileName.length - trailerLength)
  }

  private val headerLength = 8
  private val trailerLength = 40

  /**
   * Extracts the twelve-digit timestamp that follows
   * the last occurrence of the timestamp marker.
   */
  def parseTimestamp(fileName: String): Long = {
    val pos0 = fileName.lastIndexOf(fragments(0))
    java.lang.Long.parseLong(fileName.substring(pos0 + 2, pos0 + 2 + 12))
  }

  /**
   * Insert the separator character between the second and third segments.
   */
  def insertSeparator(fileName: String): String = {
    val lastDash = fileName.lastIndexOf("")
    fileName.substring(0, lastDash + 1) + "" + fileName.substring(lastDash + 1)
  }

  /**
   * Remove the separator character between the second and third segments.
   * Throws a EventFileNameException if the separator character is missing.
   */
  def removeSeparator(fileName: String): String = {
    val lastDash = fileName.lastIndexOf("")
    if (fileName(lastDash + 1) != '.') {
      throw new EventFileNameException(PathSegments.fragments(4))
    }
    fileName.substring(0, lastDash + 1) + fileName.substring(lastDash + 2)
  }

  /**
   * Returns the path of fullPath relative to basePath.
   * Throws a EventFileNameException if fullPath does not start with basePath.
   */
  def relativize(basePath: Path, fullPath: Path): String = {
    val relativeBase = basePath.toUri.getPath
    val absolute = fullPath.toUri.getPath
    if (absolute.length < relativeBase.length || !absolute.startsWith(relativeBase)) {
      throw new EventFileNameException(s"${fragments(2)}${relativeBase}${fragments(1)}${absolute}")
    }
    absolute.substring(relativeBase.length + 1)
  }

}
