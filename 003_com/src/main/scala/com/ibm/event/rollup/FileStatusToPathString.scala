package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus

/**
 * from FileStatus object to its path string
 */
@SerialVersionUID(0L)
private[rollup] class FileStatusToPathString extends Serializable with ((FileStatus) => String) {
  def apply(fs: FileStatus): String = fs.getPath.toString
}
