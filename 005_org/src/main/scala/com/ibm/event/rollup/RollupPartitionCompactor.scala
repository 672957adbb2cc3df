/*
 * Merges the staged files of one partition inside a Spark task. writePartitions uses the head of
 * its file list only to name an optional output file. For each file in the tail it reads offset
 * batches from a PartitionFileReader over the original file, pulls rows from a reader on the
 * staged file, and writes each batch's last offset to a new file beside the staged one. Input and
 * output names go to the inputs accumulator, and inputs with no retained rows go to tempDir. The
 * output name goes to outputDir when timestamp ingestion order is requested.
 */
package com.ibm.event.rollup

import java.util

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.TaskContext
import org.apache.spark.sql.catalyst.InternalRow

import com.ibm.event.catalog.TableSchema

/**
 * Runs on the Spark executors and merges all pre staged files
 * that belong to the same partition
 */
@SerialVersionUID(0L)
private final class RollupPartitionCompactor(owner: RollupContext,
                                             val lookup: util.HashMap[_, _],
                                             val batchId: Long,
                                             val inputs: StringListAccumulator,
                                             outputDir: StringListAccumulator,
                                             val tempDir: StringListAccumulator,
                                             val tableSchema: TableSchema)
    extends ((Seq[String]) => Unit)
    with Serializable {

  /**
   * Expects a non-empty list, because head throws on an empty Seq; the head file is never merged
   * here.
   */
  def writePartitions(partitions: Seq[String]): Unit = {
    val firstFile = partitions.head
    val allFiles = partitions.tail

    // TaskContext.get is null outside a running task, so this must execute inside a Spark task on
    // an executor.
    val partitionId: Int = TaskContext.get.partitionId
    val config: Configuration = new Configuration

    val collector: RollupRowSchema = new RollupRowSchema(
      owner.targetTable.schema,
      owner.aggregatesToCompute,
      owner.timestampColumns,
      owner.timestampColumnFormats)

    val bucketer: PartitionPathBuilder = new PartitionPathBuilder(owner.targetTable.partitionColumns)

    // The output path and its writer exist only under timestamp ingestion order; otherwise both
    // stay null, and the closing block at the end is skipped by the same flag.
    val writePath: Path =
      if (owner.isTimestampIngestionOrderRequested) {
        // The name is built from the path prefix, the first file, the prefix joined with this
        // task's partition id, and the batch id.
        val temp = new Path(owner.outputPath,
          s"${bucketer.outputFileName(owner.filePathPrefix, firstFile, owner.FilePathPrefix + partitionId, batchId)}")
        temp
      } else null

    // one writer per output file
    val writer = if (owner.isTimestampIngestionOrderRequested) {
      new org.apache.spark.sql.b.a.a.a.b(
        writePath,
        owner.targetTable.schema,
        config)
    } else null

    val mergeStagingDir = new Path(owner.inputFolderName)
    // an instance of its own: the cached one is shared with the other tasks of this executor
    val mergefs = FileSystem.newInstance(mergeStagingDir.toUri, config)

    // merge every assigned file of this partition
    allFiles.foreach { partitionFile =>
      val fullPathToStagingFile = new Path(partitionFile)
      // Names are kept relative to the staging directory so they can be recorded in the
      // accumulators.
      val inputName = FileNamePattern.relativePath(mergeStagingDir, fullPathToStagingFile)

      val mergeReader = new org.apache.spark.sql.b.a.a.a.a(
        fullPathToStagingFile,
        tableSchema.schema,
        config)

      // use the un-enriched file name to build final file name
      val origName = FileNamePattern.originalName(fullPathToStagingFile.getName)
      // Offsets come from the original file, located from the staged path and its un-enriched
      // name, not from the staged file itself.
      val origPath = owner.originalFilePath(mergefs, fullPathToStagingFile, origName)

      val mergeInput = new PartitionFileReader(origPath, mergefs)

      val newName = bucketer.batchFileName(origName, batchId)

      // create the full path of the final file, next to the staged file
      val newPath = new Path(fullPathToStagingFile.getParent, s"$newName")
      val outputName = FileNamePattern.relativePath(mergeStagingDir, newPath)

      val mergeOutput: PartitionFileWriter =
        new PartitionFileWriter(newPath, mergefs)

      var currentRow: InternalRow = null
      val rowsToSort = new scala.collection.mutable.MutableList[InternalRow]
      var retainedRows: Int = 0
      var finished: Boolean = false
      do {
        // Each read gives an end-of-file flag and the base offset of the next batch, and
        // RowBuffer.fill loads that batch into rowsToSort.
        val (eof, offset) = mergeInput.readNext()
        if (eof) {
          finished = true
        } else {
          RowBuffer.fill(offset, rowsToSort)
        }

        // currentRow starts null, so a batch with no set slots ends the do-while after this single
        // pass.
        if (!finished) {
          var lastOffset: Long = offset
          var rowsRead: Int = 0
          // Each non-null slot consumes one row and counts as retained, and lastOffset ends at the
          // last such slot: base 100 with slots 0 and 3 set gives 103 and two retained rows.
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
            // Stops early once the reader returns null, which also ends the outer loop after this
            // batch's offset is written.
            currentRow = mergeReader.d()
            rowsRead += 1
          }
          // Writes only one offset per batch: the last retained one, or the base offset if no slot
          // was set.
          mergeOutput.write(lastOffset)
        }
      } while (currentRow != null && !finished)

      // release internal resources used for reading the file
      mergeReader.e()
      mergeInput.close()

      // release the writer resources
      mergeOutput.close()

      // Pairs the staged input with the committed form of its new file name.
      inputs.add(List(inputName, FileNamePattern.committedName(outputName)))

      // An input that yielded no retained rows is also listed in tempDir.
      if (retainedRows == 0) {
        tempDir.add(List(inputName))
      }
    }
    // Closed once after all files; because it is a private instance, closing it leaves the cached
    // file system open for other tasks.
    mergefs.close()

    if (owner.isTimestampIngestionOrderRequested) {
      writer.l()
      // Records the output file name without its first character.
      outputDir.add(List(writePath.getName.substring(1)))
    }
  }

  def getOwner: RollupContext =
    owner

  /**
   * Lets the instance be passed wherever a Seq[String] => Unit function is expected.
   */
  override def apply(partitions: Seq[String]) =
    writePartitions(partitions)
}
