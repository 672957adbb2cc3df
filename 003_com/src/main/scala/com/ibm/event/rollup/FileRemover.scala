package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus
import org.apache.hadoop.fs.FileSystem

/**
 * remove the path of a file status through the parent unit
 */
@SerialVersionUID(0L)
private[rollup] class FileRemover(parent: RollUpUnit, fileSystem: FileSystem)
    extends ((FileStatus) => Unit) with Serializable {

  def removeFile(file: FileStatus): Unit = parent.deletePath(fileSystem, file.getPath)

  def apply(file: FileStatus): Unit = removeFile(file)

}
