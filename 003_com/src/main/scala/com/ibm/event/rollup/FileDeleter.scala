/*
 * Deletes the path behind each FileStatus through the captured Hadoop FileSystem and returns the
 * Boolean that delete reports.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus
import org.apache.hadoop.fs.FileSystem

/**
 * delete a file
 */
@SerialVersionUID(0L)
private[rollup] class FileDeleter(parent: Roller, fileSystem: FileSystem)
    extends ((FileStatus) => Boolean) with Serializable {

  def deleteFile(file: FileStatus): Boolean = {
    // The recursive flag is true, so a directory goes together with everything under it.
    fileSystem.delete(file.getPath, true)
  }

  def apply(file: FileStatus): Boolean = deleteFile(file)

}
