/*
 * Performs the same per-partition merge as the compactor, but hands each staged file to a
 * RollupFileMerger. The merger reads back this writer's batchId, tableSchema, inputs and tempDir,
 * and resolves original file paths through its owner. Output naming, writer setup and the final
 * outputDir entry stay here.
 */
package com.ibm.event.rollup

import java.util

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.TaskContext

import com.ibm.event.catalog.TableSchema

/**
 * Runs on the Spark executors and merges all pre staged files
 * that belong to the same partition
 */
@SerialVersionUID(0L)
private final class RollupPartitionWriter(owner: RollupContext,
                                          val lookup: util.HashMap[_, _],
                                          val batchId: Long,
                                          val inputs: StringListAccumulator,
                                          outputDir: StringListAccumulator,
                                          val tempDir: StringListAccumulator,
                                          val tableSchema: TableSchema)
    extends ((Seq[String]) => Unit)
    with Serializable {

  /**
   * Needs a non-empty list and a running Spark task; the head only names the output file, and the
   * tail is merged.
   */
  def writePartitions(partitions: Seq[String]): Unit = {
    val firstFile = partitions.head
    val allFiles = partitions.tail

    val partitionId: Int = TaskContext.get.partitionId
    val config: Configuration = new Configuration

    val collector: RollupRowSchema = new RollupRowSchema(
      owner.targetTable.schema,
      owner.aggregatesToCompute,
      owner.timestampColumns,
      owner.timestampColumnFormats)

    val bucketer: PartitionPathBuilder = new PartitionPathBuilder(owner.targetTable.partitionColumns)

    val writePath: Path =
      // The path and writer are built only under timestamp ingestion order and stay null
      // otherwise.
      if (owner.isTimestampIngestionOrderRequested) {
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
    allFiles.foreach(new RollupFileMerger(this, config, collector, bucketer, writer, mergeStagingDir, mergefs))
    mergefs.close()

    if (owner.isTimestampIngestionOrderRequested) {
      // Guarded by the same flag that built the writer, so the null writer is never touched; the
      // recorded name drops its first character.
      writer.l()
      outputDir.add(List(writePath.getName.substring(1)))
    }
  }

  /**
   * RollupFileMerger reaches the context through this to locate original files.
   */
  def getOwner: RollupContext =
    owner

  override def apply(partitions: Seq[String]) =
    writePartitions(partitions)
}
