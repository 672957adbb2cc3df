package com.ibm.event.rollup

import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.PathFilter

/**
 * This is a path filter that looks at the base name of a
 * path to decide whether to accept it. It accepts paths
 * based on prefix and suffix.
 *
 * @param prefix this is an alert name, acting as a prefix
 * @return true if the path's basename begins with the prefix and ends with suffix, false otherwise
 */

class PrefixSuffixFilter(prefix: String) extends PathFilter {
  import PrefixSuffixFilter._

  def accept(p: Path) = {
    p.getName().startsWith(prefix) && p.getName().endsWith(suffix)
  }
}

object PrefixSuffixFilter {

  private final val suffix = ""
}
