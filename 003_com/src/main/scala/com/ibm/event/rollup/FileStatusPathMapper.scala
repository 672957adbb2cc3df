/*
 * Serializable function that maps a Hadoop FileStatus to its Path.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.{FileStatus, Path}

class FileStatusPathMapper extends (FileStatus => Path) with Serializable {
  override def apply(status: FileStatus): Path = status.getPath()
}
