/*
 * Filters file listings, keeping plain files whose name the owning RollUpUnit accepts and dropping
 * every directory.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus

class FileNameFilter(owner: RollUpUnit) extends (FileStatus => Boolean) with Serializable {
  def acceptFile(status: FileStatus): Boolean = {
    // The directory check runs first, so accepts only ever sees names of plain files, and only the
    // last path segment.
    return !status.isDirectory && owner.accepts(status.getPath().getName())
  }
  
  override def apply(status: FileStatus) = acceptFile(status)
  
}
