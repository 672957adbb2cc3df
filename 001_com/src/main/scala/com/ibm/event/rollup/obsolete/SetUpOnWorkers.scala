/*
 * Prepares the output files for one roll-up step on a worker. File names come from the shard
 * prefix, the block ID plus deltaBlockId and the roll-up sequence number. A Parquet writer is
 * always opened for current data, and a second one for history only when time travel is needed and
 * updates occur. The result tuple holds the name prefix, both writers and paths, the bitmap path
 * and any partition directory still to be created.
 */
package com.ibm.event.rollup.obsolete

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.Row
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter

import com.ibm.event.catalog.TableSchema
import com.ibm.event.rollup.{EventFileNameException, FileNameFormatter}

object SetUpOnWorkers {

  @throws(classOf[java.io.IOException])
  @throws(classOf[EventFileNameException])
  def setupMoveGroomedToOptimized(conf: Configuration, currentDir: String,
    historyDir: String, shardPrefix: String, tableSchema: TableSchema,
    currentBlockID: Long, historyBlockID: Long, deltaBlockId: Int,
    rollUpSN: Long, partitionKey: Row, needTimeTravel: Boolean,
    noUpdate: Boolean, createPartitionDir: Boolean):
      (String, EventParquetFileWriter, Path, Path,
        EventParquetFileWriter, Path, String) = {

    val fileNameGenerator: FileNameFormatter =
      new FileNameFormatter(tableSchema.partitionColumns)

    val fs = FileSystem.get(conf)
    // The history path and writer exist only when needTimeTravel is true and noUpdate is false,
    // otherwise both are null; the history file name begins with a dot.
    val historyPath =
      if (needTimeTravel && !noUpdate) new Path(historyDir,
        s".${fileNameGenerator.getFileNameNoSuffix(shardPrefix,
          historyBlockID + deltaBlockId, rollUpSN)}.parquet")
      else null
    val writerToHistory =
      if (needTimeTravel && !noUpdate)
        new EventParquetFileWriter(historyPath, tableSchema.schema, conf)
      else null

    val currentDirPath = new Path(currentDir)
    // With a partition key and createPartitionDir, the file goes under the partition directory,
    // which is returned as newSubDir only when it does not yet exist under currentDir; otherwise
    // newSubDir is null.
    val (targetCurrentFileNamePrefix: String, newSubDir: String) =
      if (createPartitionDir && partitionKey != null) {
        val pathdir =
          fileNameGenerator.getPartitionDirName(partitionKey)
        val fileName =
          fileNameGenerator.getFileNameNoSuffix(shardPrefix,
            currentBlockID + deltaBlockId, rollUpSN)
        if (!fs.exists(new Path(currentDirPath, pathdir)))
          (pathdir + "/" + fileName, pathdir)
        else
          (pathdir + "/" + fileName, null)
      }
      else
        (fileNameGenerator.getFileNameNoSuffix(shardPrefix,
          currentBlockID + deltaBlockId, rollUpSN), null)

    // Current and bitmap paths pass through FileNameFormatter.addTemporaryName; the bitmap path is
    // null when noUpdate is true, and no file is opened for it here.
    val currentPath = new Path(currentDirPath, FileNameFormatter
      .addTemporaryName(targetCurrentFileNamePrefix + ".parquet"))
    val bitmapPath = if (noUpdate) null else
      new Path(currentDirPath,
        FileNameFormatter.addTemporaryName(
          targetCurrentFileNamePrefix + ".bitmap"))
    val writerToCurrent = new
      EventParquetFileWriter(currentPath, tableSchema.schema, conf)
    (targetCurrentFileNamePrefix, writerToCurrent, currentPath, bitmapPath,
      writerToHistory, historyPath, newSubDir)
  }

}
