/*
 * Merges one partition file at a time against a batch of incoming rows keyed by primary key. Each
 * stored row whose key is in rowOffsets is combined by RowMerger and passed to a staging writer,
 * and rows with no matching key go to a separate conflict writer. Both staging paths are derived
 * from the partition columns, the task's partition id and batchId. After the whole input has been
 * read, FileMover.copyRemainingRows receives the positions of the merged rows. A LongAccumulator
 * counts processed files across executors.
 */
package com.ibm.event.rollup

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.HashMap

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.util.LongAccumulator

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class PartitionFileMerger(context: RollupContext2,
                                                batchId: Long,
                                                rowOffsets: HashMap[Row, Long],
                                                processedFiles: LongAccumulator)
  extends (String => Unit) with Serializable {
// scalastyle:on object.name
  import PartitionFileMerger.strings

  override def apply(partitionFile: String): Unit = {
    processPartition(partitionFile)
  }

  /**
   * Partition file handler method that takes a single partition file and
   * merges its rows with the given row offsets.
   */
  def processPartition(partitionFile: String): Unit = {
    // The count is taken before any file access, so a file that fails partway through is still
    // included in processedFiles.
    processedFiles.add(1)
    // TaskContext.get returns a context only inside a running task, so this must run on an
    // executor. The partition id is appended to filePrefix for the staging path.
    val partitionId = TaskContext.get.partitionId
    val hadoopConf = new Configuration()
    val rowMerger = new RowMerger(context.metadata.schema,
      context.keyColumns, context.valueColumns,
      context.sortColumns)
    val pathBuilder = new PartitionPathBuilder(context.metadata.partitionColumns)
    val stagingOutput = new Path(context.outputPath,
      StringContext("", strings(2)).s(pathBuilder.buildPartitionPath(context.basePath,
        context.filePrefix + partitionId, batchId)))
    val stagingWriter = new org.apache.spark.sql.b.a.a.a.b(stagingOutput,
      context.metadata.schema, hadoopConf)
    val inputFilePath = new Path(partitionFile)
    val outputFileName = pathBuilder.buildFileName(inputFilePath.getName, batchId)
    val stagingConflictOutput = new Path(context.stagingPath,
      StringContext("", strings(1)).s(outputFileName))
    val stagingMergedOutput = new Path(context.stagingPath,
      StringContext("", strings(0)).s(outputFileName))
    val stagingConflictWriter = new org.apache.spark.sql.b.a.a.a.b(stagingConflictOutput,
      context.metadata.schema, hadoopConf)
    val inputFileReader = new org.apache.spark.sql.b.a.a.a.a(inputFilePath,
      context.metadata.schema, hadoopConf)
    val originalFuturePartitionLocation =
      new Path(partitionFile.replace(strings(3), strings(4)))
    // i advances once per read, including the final read that returns null, so while a row is
    // handled i equals that row's zero-based position in the input file.
    var i = 0
    val mergedIndices = new mutable.MutableList[Int]
    var conflictCount = 0
    var inputStoreRow: InternalRow = null
    do {
      inputStoreRow = inputFileReader.d()
      if (inputStoreRow != null) {
        val primaryKey = context.metadata.getPrimaryKey(inputStoreRow)
        // rowOffsets is keyed by whole primary-key Rows, so a match needs every key column to be
        // equal. For example, a stored row with key (7, "a") matches only an entry whose key Row
        // holds 7 and "a".
        val offset = rowOffsets.get(primaryKey)
        if (offset.isDefined) {
          stagingWriter.a(rowMerger.mergeRow(inputStoreRow, offset.get))
          mergedIndices += i
        } else {
          // A row without an offset is not dropped: it goes to the conflict writer instead of the
          // merged output.
          stagingConflictWriter.a(inputStoreRow)
          conflictCount += 1
        }
      }
      i += 1
    } while (inputStoreRow != null)
    // These calls on the reader and the two writers come only after the loop has read to the end
    // and before FileMover runs, so by then every row has been handed to one of the writers.
    inputFileReader.e()
    stagingWriter.l()
    stagingConflictWriter.l()
    // mergedIndices is in ascending order because i only increases. For example, if rows 0 and 2
    // of three matched, it holds 0 and 2.
    FileMover.copyRemainingRows(originalFuturePartitionLocation,
      stagingMergedOutput, mergedIndices, hadoopConf)
  }
}

private[rollup] object PartitionFileMerger {
  /** String table, decoded at class initialisation. */
  private val strings: Array[String] = decode("", 7, 92) ++ decode("", 7, 108)

  /** Decodes a sequence of length-prefixed, XOR-masked strings. */
  private def decode(data: String, firstLength: Int, key: Int): Array[String] = {
    val mask = Array(44, 112, 76, 49, 109, 111, 14)
    val decoded = new ArrayBuffer[String]
    var length = firstLength
    var position = 0
    var more = true
    while (more) {
      val chars = data.substring(position, position + length).toCharArray
      for (j <- chars.indices) {
        chars(j) = (chars(j) ^ key ^ mask(j % 7)).toChar
      }
      decoded += new String(chars).intern()
      position += length
      if (position < data.length) {
        length = data.charAt(position)
        position += 1
      } else {
        more = false
      }
    }
    decoded.toArray
  }
}
