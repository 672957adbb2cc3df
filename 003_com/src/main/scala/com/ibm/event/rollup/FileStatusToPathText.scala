package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus

/**
 * from FileStatus to its path string
 */
@SerialVersionUID(0L)
private[rollup] class FileStatusToPathText extends Serializable with ((FileStatus) => String) {
  def apply(fs: FileStatus) = fs.getPath.toString
}
