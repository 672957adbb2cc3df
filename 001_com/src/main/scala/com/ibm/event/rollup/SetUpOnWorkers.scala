package com.ibm.event.rollup

import java.io.IOException

import FileNameFormatter._

import com.ibm.event.catalog.TableSchema

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.sql.Row
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter

/**
 * methods used for setup on workers
 */
object SetUpOnWorkers {

  /**
   * sets up various file writers for moving groomed data into optimized groomed
   *
   * @throws IOException                  on unrecoverable exception
   * @throws EventFileNameException       on failure to extract groomed file name block ID
   * @return (current file path prefix, writer to current, bitmap writer, new subdirectory)
   */
  @throws(classOf[IOException])
  @throws(classOf[EventFileNameException])
  def setupMoveGroomedToOptimized(
                                   conf: Configuration,
                                   currentDir: String,
                                   shardPrefix: String,
                                   tableSchema: TableSchema,
                                   blockID: Long,
                                   rollUpSN: Long,
                                   partitionKey: Row,
                                   needTimeTravel: Boolean,
                                   usedForFWWOnly: Boolean): (String, EventParquetFileWriter, BitMapOrEndTimeFileWriter, String) = {
    val fileNameGenerator: FileNameFormatter = new FileNameFormatter(tableSchema.partitionColumns)
    val fs = FileSystem.get(conf)
    val currentDirPath = new Path(currentDir)

    // get file names and new subdirectory
    val fileName = fileNameGenerator.getFileNameNoSuffix(shardPrefix, blockID, rollUpSN)
    // newSubDir is non-null only for a partitioned table whose partition directory does not yet
    // exist under currentDir; the caller can use it to tell that a new subdirectory is involved.
    val (targetCurrentFileNamePrefix, newSubDir) =
      // A null partitionKey means the table is not partitioned, so the file sits directly under
      // currentDir.
      if (partitionKey == null) { // for non-partitioned tables; simple case
        // target current file
        (fileName, null)
      } else { // for partitioned tables
        // relative path (the part after the optimized directory/)
        val pathDir: String = fileNameGenerator.getPartitionDirName(partitionKey)

        // Either way, the file prefix includes the partition directory. Only the reported
        // newSubDir depends on whether that directory already exists.
        if (fs.exists(new Path(currentDirPath, pathDir))) { // found current path for the partition
          // target current file
          (s"${pathDir}/${fileName}", null)
        } else {
          // target current file
          (s"${pathDir}/${fileName}", pathDir)
        }
      }

    // use targetCurrentFileNamePrefix and file name extension to form current file path (optimized)
    val currentPath = new Path(currentDirPath, addTemporaryName(s"${targetCurrentFileNamePrefix}.parquet"))
    // Both files are opened under a temporary name, so a reader never sees a partially written
    // file under its final name.
    val writerToCurrent: EventParquetFileWriter = new EventParquetFileWriter(
      currentPath,
      tableSchema.schema,
      conf
    )

    // for non-FWW only
    val writer: BitMapOrEndTimeFileWriter =
    // TODO: we need this guard since this currently gets called in FWW as well
    // refactor and remove these calls for FWW
      if (usedForFWWOnly) {
        // When used for FWW only, the third element returned is null, and callers must not write
        // through it.
        null
      } else if (needTimeTravel) {
        // The same prefix is shared with the data file. Only the extension records whether end
        // times or a bitmap are kept.
        new EndTimeFileWriter(
          new Path(currentDirPath, addTemporaryName(s"${targetCurrentFileNamePrefix}.etfile")),
          conf
        )
      } else {
        new BitMapWriter(
          new Path(currentDirPath, addTemporaryName(s"${targetCurrentFileNamePrefix}.bitmap")),
          conf
        )
      }

    (targetCurrentFileNamePrefix, writerToCurrent, writer, newSubDir)
  }
}
