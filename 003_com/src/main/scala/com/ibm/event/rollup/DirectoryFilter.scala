/*
 * Serializable predicate over Hadoop FileStatus entries that is true only for directories, for
 * filtering a directory listing.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus

@SerialVersionUID(0L)
private[rollup] class DirectoryFilter(parent: Roller)
    extends ((FileStatus) => Boolean) with Serializable {

  def doFilter(f: FileStatus): Boolean = {
    f.isDirectory
  }

  def apply(f: FileStatus): Boolean = doFilter(f)
}
