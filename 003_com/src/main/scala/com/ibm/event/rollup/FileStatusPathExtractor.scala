/*
 * Serializable function that maps a Hadoop FileStatus to its Path, for use in collection or
 * distributed maps.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.{FileStatus, Path}

class FileStatusPathExtractor extends (FileStatus => Path) with Serializable {
  @Override
  override def apply(status: FileStatus): Path = status.getPath()
}
