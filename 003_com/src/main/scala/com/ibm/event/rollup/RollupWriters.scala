package com.ibm.event.rollup

import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path

object RollupWriters {

  /**
   * Use block reads and writes to create a new file with
   * bit positions set from tuples.
   */

  def writeBitmapUpdates(system: FileSystem,
    oldFile: Path,
    newFile: Path,
    tuples: Array[(Int, Long)]) = {
    BlockRollupWriter.writeBitmapUpdates(system, oldFile, newFile, tuples)
  }

  /**
   * Use block reads and writes to create a new file with
   * values inserted from tuples.
   */

  def writeValueUpdates(system: FileSystem,
    oldFile: Path,
    newFile: Path,
    tuples: Array[(Int, Long)]) = {
    BlockRollupWriter.writeValueUpdates(system, oldFile, newFile, tuples)
  }

  /**
   * Query the write block size
   */

  def getBlockSize = BlockRollupWriter.getBlockSize
}
