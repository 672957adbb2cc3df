package com.ibm.event.rollup

import scala.collection.mutable

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.catalyst.InternalRow

/**
 * Merges one staged partition file into a new file next to it and
 * records the names of the input and output files.
 */
@SerialVersionUID(0L)
private final class RollupFileMerger(owner: RollupPartitionWriter,
                                     configuration: Configuration,
                                     val rowCollector: RollupRowSchema,
                                     partitionKeys: PartitionPathBuilder,
                                     val writer: org.apache.spark.sql.b.a.a.a.b,
                                     stagingPath: Path,
                                     fileSystem: FileSystem)
    extends ((String) => Unit)
    with Serializable {

  def mergeFile(partitionFile: String): Unit = {
    val fullPathToStagingFile = new Path(partitionFile)
    val inputName = FileNamePattern.relativePath(stagingPath, fullPathToStagingFile)

    val mergeReader = new org.apache.spark.sql.b.a.a.a.a(
      fullPathToStagingFile, owner.tableSchema.schema, configuration)

    // use the un-enriched file name to build final file name
    val origName = FileNamePattern.originalName(fullPathToStagingFile.getName)
    val origPath = owner.getOwner.originalFilePath(fileSystem, fullPathToStagingFile, origName)

    val mergeInput = new PartitionFileReader(origPath, fileSystem)

    val newName = partitionKeys.batchFileName(origName, owner.batchId)

    // create the full path of the final file, next to the staged file
    val newPath = new Path(fullPathToStagingFile.getParent, s"$newName")
    val outputName = FileNamePattern.relativePath(stagingPath, newPath)

    val mergeOutput: PartitionFileWriter =
      new PartitionFileWriter(newPath, fileSystem)

    var currentRow: InternalRow = null
    val rowsToSort = new mutable.MutableList[InternalRow]
    var retainedRows: Int = 0
    var finished: Boolean = false
    do {
      val (eof, offset) = mergeInput.readNext()
      if (eof) {
        finished = true
      } else {
        RowBuffer.fill(offset, rowsToSort)
      }

      if (!finished) {
        var lastOffset: Long = offset
        var rowsRead: Int = 0
        rowsToSort.indices.foreach { j =>
          if (rowsToSort(j) != null) {
            currentRow = mergeReader.d()
            rowsRead += 1
            retainedRows += 1
            lastOffset = offset + j
          }
        }
        // read ahead at most 64 rows
        while (rowsRead < 64 && currentRow != null) {
          currentRow = mergeReader.d()
          rowsRead += 1
        }
        mergeOutput.write(lastOffset)
      }
    } while (currentRow != null && !finished)

    // release internal resources used for reading the file
    mergeReader.e()
    mergeInput.close()

    // release the writer resources
    mergeOutput.close()

    owner.inputs.add(List(inputName, FileNamePattern.committedName(outputName)))

    if (retainedRows == 0) {
      owner.tempDir.add(List(inputName))
    }
  }

  def getOwner: RollupPartitionWriter =
    owner

  override def apply(partitionFile: String) =
    mergeFile(partitionFile)
}
