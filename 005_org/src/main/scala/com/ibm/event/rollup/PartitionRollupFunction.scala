/*
 * Rolls up one Spark partition of rows that arrive grouped by primary key. FileSplitter.split
 * supplies the source and target handles. Each run of equal keys is sorted with schema.sort: its
 * first row goes to inputIterator, the rest go to mergedIterator, and one key-plus-value row goes
 * to carbonWriter. Afterwards the written, merged and deleted file names are added to the
 * accumulators, and TableInfo.compact gets the count of first rows.
 */
package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import org.apache.spark.util.LongAccumulator

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

private[rollup] class PartitionRollupFunction(
  context                : RollupContext,
  batchId                : Long,
  partitionCounter       : LongAccumulator,
  mergedFiles            : StringListAccumulator,
  deletedFiles           : StringListAccumulator,
  writtenFiles           : StringListAccumulator
) extends Function1[Iterator[Row], Unit] with Serializable {

  import PartitionRollupFunction._

  def apply(iterator: Iterator[Row]): Unit = {

    partitionCounter.add(1L)

    val taskCtx = TaskContext.get
    val partitionId = taskCtx.partitionId

    val hadoopConf = new Configuration()

    val schema = new RollupRowSchema(
      context.tableInfo.schema,
      context.keyIndexes,
      context.valueIndexes,
      context.aggIndexes
    )

    // The seven-element tuple is taken apart by position, so this order has to match what split
    // returns.
    val (sourcePath, inputIterator, targetPath, tmpPath, mergedIterator,
         mergedSourcePath, fileToDelete) =
      FileSplitter.split(
        hadoopConf,
        context.sourcePath,
        context.targetPath,
        context.partitionSpec,
        context.tableInfo,
        context.rollupLevel,
        context.offset,
        partitionId,
        batchId,
        null,
        context.deleteSource,
        context.keepSource,
        context.maxFiles
      )

    // depth, batchId and partitionId are joined with nothing between them; depth 1, batch 12,
    // partition 3 give 1123.
    val tmpFilePath = new Path(
      context.rootPath,
      s"${strings(3)}${context.depth}${batchId}${partitionId}${strings(1)}"
    )
    val carbonWriter = new org.apache.spark.sql.b.a.a.a.b(tmpFilePath, context.rollupTable.schema, hadoopConf)

    var rollupFileCounter = 0
    var sourceFileCounter = 0
    var previousKey: Row = null
    var mergedRows: ArrayBuffer[Row] = new ArrayBuffer[Row]

    // Sorts the rows sharing one primary key and returns the key with the value of the first sorted row
    def mergeAndWrite(key: Row, rows: Seq[Row]): (Row, Long) = {
      // The sort decides which row is first: only it goes to inputIterator and supplies the
      // returned value, so a run of three rows adds 1 to rollupFileCounter and 2 to
      // sourceFileCounter.
      val sortedRows = rows.sortWith(schema.sort)
      sortedRows.indices.foreach { i =>
        if (i == 0) {
          inputIterator.a(sortedRows(i))
          rollupFileCounter += 1
        } else {
          mergedIterator.a(sortedRows(i))
          sourceFileCounter += 1
        }
      }
      (key, schema.rowValue(sortedRows.head))
    }

    // Groups are detected only between consecutive rows, so input must arrive ordered by key; a
    // key that reappears later starts a new group and a second output row.
    while (iterator.hasNext) {
      val row = iterator.next
      val key = context.tableInfo.getPrimaryKey(row)
      // Seeding previousKey with the first key stops the first row from flushing an empty group.
      if (previousKey == null) previousKey = key
      if (!key.equals(previousKey)) {
        val (mergedKey, mergedValue) = mergeAndWrite(previousKey, mergedRows)
        carbonWriter.a(Row.fromSeq(mergedKey.toSeq :+ mergedValue))
        mergedRows.clear
        previousKey = key
      }
      mergedRows += row
    }

    // The last group is never flushed inside the loop; an empty partition skips this and writes no
    // row.
    if (mergedRows.nonEmpty) {
      val (mergedKey, mergedValue) = mergeAndWrite(previousKey, mergedRows)
      carbonWriter.a(Row.fromSeq(mergedKey.toSeq :+ mergedValue))
    }

    if (context.deleteSource) {
      mergedIterator.l()
      // If no row went to mergedIterator, m is called instead of recording a deletion; otherwise
      // the merged source name minus its first character is reported.
      if (sourceFileCounter == 0) mergedIterator.m()
      else deletedFiles.add(List(mergedSourcePath.getName.substring(1)))
    }

    carbonWriter.l()
    writtenFiles.add(List(tmpFilePath.toString))

    inputIterator.l()
    mergedFiles.add(List(
      sourcePath + strings(0),
      sourcePath + strings(2)
    ))

    TableInfo.compact(tmpPath, rollupFileCounter, hadoopConf)

  }

}

object PartitionRollupFunction {
  private val masks = Array(69, 20, 58, 115, 28, 121, 86)
  private def unmask(s: String, key: Int): String =
    s.toCharArray.zipWithIndex.map { e =>
      (e._1 ^ (key ^ masks(e._2 % masks.length))).asInstanceOf[Char]
    }.mkString.intern
  private val strings: Array[String] = {
    val result = new Array[String](4)
    var count = 0
    // Each chunk of a packed string is followed by a char holding the length of the next chunk
    def unpack(packed: String, firstLength: Int, key: Int): Unit = {
      var start = 0
      var length = firstLength
      var more = true
      while (more) {
        result(count) = unmask(packed.substring(start, start + length), key)
        count += 1
        start += length
        if (start < packed.length) {
          length = packed.charAt(start)
          start += 1
        } else more = false
      }
    }
    unpack("", 8, 64)
    unpack("", 7, 65)
    result
  }
}
