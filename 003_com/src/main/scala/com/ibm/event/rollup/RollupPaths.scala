package com.ibm.event.rollup

import org.apache.hadoop.fs.Path

/**
 * This object contains assumptions about the format of hdfs path
 * names.
 *
 * 1. The last directory name before the file name contains a marker
 * followed by timestamp values for the directory.
 *
 * 2. A separator sets apart a "short form" that is meaningful to a rollup.
 */

object RollupPaths {

  /**
   * Given a String, s, strip the last marker and everything
   * that follows it.
   */

  def stripLastMarker(s: String) = {
    val n = s.lastIndexOf("")
    s.substring(0, n)
  }

  def parentOf(s: String) = {
    val n = s.lastIndexOf("")
    if (n >= 0) s.substring(0, n) else ""
  }

  /**
   * Given a String, s, parse the 16 character timestamp value
   * near its end and convert to a long value.
   */

  def parseTimestampId(s: String) = {
    val last = s.lastIndexOf("")
    s.substring(last + 2, last + 18).toLong
  }

  /**
   * Given a String, s, parse the 12 character 'short form'
   * and convert to long.
   */

  def parseShortId(s: String) = {
    val last = s.lastIndexOf("")
    s.substring(last + 2, last + 14).toLong
  }

  /**
   * Given a string, s, produce a new string, t, with the marker
   * inserted once more after its last occurrence.
   */

  def reinsertMarker(s: String) = {
    val last = s.lastIndexOf("")
    s.substring(0, last + 1) + "" + s.substring(last + 1)
  }

  /**
   * Given a string, s, whose last marker is followed by a '.',
   * produce a new String, t, without that '.'.
   */

  def removeDotSeparator(s: String) = {
    val last = s.lastIndexOf("")
    if (s.charAt(last + 1) != '.')
      throw new RollupException("")
    s.substring(0, last + 1) + s.substring(last + 2)
  }

  /**
   * Given a root path and a path under that root, produce the
   * relative path of the path under root.
   */

  def relativePath(root: Path, p: Path) = {
    val sroot = root.toUri.getPath
    val sp = p.toUri.getPath
    if (sp.length < sroot.length
      || !sp.startsWith(sroot)) {
      throw new RollupException(s"${sroot}${sp}")
    } else {
      sp.substring(sroot.length + 1)
    }
  }
}
