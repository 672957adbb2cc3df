/*
 * Serializable function returning the Path held by a FileStatus.
 */
package com.ibm.event.rollup.pipeline

import org.apache.hadoop.fs.{FileStatus, Path}

private[pipeline] final class FileStatusToPath extends (FileStatus => Path) with Serializable {
  override def apply(fileStatus: FileStatus) = fileStatus.getPath
}
