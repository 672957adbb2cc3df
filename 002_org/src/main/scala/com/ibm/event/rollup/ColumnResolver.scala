package com.ibm.event.rollup

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path

/**
 * Applies a copy action to every entry of the source directory, in sorted order, towards the target path.
 */
class ColumnResolver(configuration: Configuration, sourcePath: String, targetPath: String) extends Runnable {

  def run(): Unit = {
    val source: Path = new Path(sourcePath)
    val target: Path = new Path(targetPath)
    val fileSystem: FileSystem = source.getFileSystem(configuration)
    var sourcePaths = fileSystem.listStatus(source).map(_.getPath).sortWith(new PathComparator)
    sourcePaths
    .foreach(new PathCopyAction(target, fileSystem))
  }

}
