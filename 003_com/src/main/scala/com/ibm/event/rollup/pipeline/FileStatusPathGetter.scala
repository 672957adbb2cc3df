/*
 * Serializable function taking a Hadoop FileStatus to its Path.
 */
package com.ibm.event.rollup.pipeline

import org.apache.hadoop.fs.{FileStatus, Path}

private[pipeline] final class FileStatusPathGetter extends (FileStatus => Path) with Serializable {
  override def apply(status: FileStatus) = status.getPath
}
