package com.ibm.event.rollup.writer

import scala.collection.mutable.ArrayBuffer
import scala.runtime.IntRef

import com.ibm.event.rollup.RowAccessor

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.b.a.a.a.b
import org.apache.spark.util.LongAccumulator

/**
 * Per-partition writer for roll up
 *
 * @param store the rollup store
 * @param batchId the id of the batch to roll up
 */
class RollupPartitionWriter(
    store: RollupContext,
    batchId: Long,
    rowCounter: LongAccumulator,
    summaryLog: StringListAccumulator,
    pendingFiles: StringListAccumulator,
    writtenFiles: StringListAccumulator)
    extends ((Iterator[Row]) => Unit) with Serializable {

  final def writePartition(iterator: Iterator[Row]): Unit = {
    rowCounter.add(1)

    val partitionId = TaskContext.get().partitionId()

    val configuration = new Configuration()
    val rowAccessor =
      new RowAccessor(store.table.schema,
                                                                  store.versionColumn,
                                                                  store.orderColumn)

    val (tableVersion: String, logWriter: b, tablePath: Path,
         logPath: Path, dataWriter: b, dataPath: Path, dataVersion: String) = {
      RollupFiles.prepareWriters(configuration,
                                                              store.rootDir,
                                                              store.tableName,
                                                              store.snapshotDir,
                                                              store.table,
                                                              store.fromVersion,
                                                              store.toVersion,
                                                              partitionId, batchId,
                                                              null,
                                                              store.writeData,
                                                              store.dataDir,
                                                              store.dataFormat)
    }
    val groupOutputPath = new Path(store.groupOutputDir,
      new StringContext(RollupPartitionWriter.strings(1), "", "", RollupPartitionWriter.strings(0))
        .s(store.rollupId, batchId, partitionId))
    val groupWriter =
      new b(
        groupOutputPath, store.outputTable.schema, configuration)

    val logRowCount = IntRef.create(0)
    val dataRowCount = IntRef.create(0)

    var groupKey = null.asInstanceOf[Row]

    var groupedRows = new ArrayBuffer[Row]

    while(iterator.hasNext) {
      val row = iterator.next()

      val tempGroupKey: Row = store.table.getPrimaryKey(
        row)

      // first row
      if (groupKey == null) {
        groupKey = tempGroupKey
      }
      // new group produce a result
      else if (!tempGroupKey.equals(groupKey)) {
        val (key: Row, lastRow: Long) =
          mergeGroup(groupKey, groupedRows, rowAccessor, logWriter, dataWriter, logRowCount, dataRowCount)
        groupWriter.a(
          Row.fromSeq(key.toSeq :+ lastRow))
        groupedRows.clear()
        groupKey = tempGroupKey
      }

      // update group seq
      groupedRows += row
    }

    // last result
    if (groupedRows.nonEmpty) {
      val (key: Row, lastRow: Long) =
        mergeGroup(groupKey, groupedRows, rowAccessor, logWriter, dataWriter, logRowCount, dataRowCount)
      groupWriter.a(
        Row.fromSeq(key.toSeq :+ lastRow))
    }

    // check dataWriter has been used
    if (store.writeData) {
      dataWriter.l

      if (dataRowCount.elem != 0) {
        // rows were written to the new data file, record its name
        pendingFiles.add(List(dataPath.getName.substring(1)))
      } else {
        // no rows were written, discard this new data file
        dataWriter.m
      }
    }

    groupWriter.l

    // register written file name
    writtenFiles.add(List(groupOutputPath.toString))

    logWriter.l

    // push update to summary log
    summaryLog.add(List(tableVersion + RollupPartitionWriter.strings(2),
                        tableVersion + RollupPartitionWriter.strings(3)))

    // update rollup metrics
    RollupMetrics.writeRowCount(logPath, logRowCount.elem, configuration)
  }

  /**
   * merges the rows of one group, writing them out through the log and data writers
   *
   * @param groupKey input group key
   * @param rowSequence input sequence of event rows to merge
   * @param rowAccessor accessor to row data
   * @param logWriter writer to log file
   * @param dataWriter writer to data file
   * @param logRowCount counter for rows written through the log writer
   * @param dataRowCount counter for rows written through the data writer
   * @return the group key together with the version of the first sorted row
   */
  private def mergeGroup(groupKey: Row,
                         rowSequence: Seq[Row],
                         rowAccessor: RowAccessor,
                         logWriter: b,
                         dataWriter: b,
                         logRowCount: IntRef,
                         dataRowCount: IntRef): (Row, Long) = {
    val sortedRowSequence = rowSequence.sortWith(new PartitionRowComparator(this, rowAccessor))

    sortedRowSequence.indices.foreach(new PartitionRowEmitter(this,
                                                                        logWriter,
                                                                        dataWriter,
                                                                        logRowCount,
                                                                        dataRowCount,
                                                                        sortedRowSequence))

    (groupKey, rowAccessor.getVersion(sortedRowSequence.head))
  }

  override def apply(iterator: Iterator[Row]): Unit = writePartition(iterator)
}

object RollupPartitionWriter {

  // decodes the encoded string constants used by the writer
  private val strings: Array[String] = {
    val mask = Array(88, 30, 9, 107, 101, 98, 95)
    val decoded = new Array[String](4)
    var count = 0
    for ((encoded, key) <- Seq(("", 39), ("", 46))) {
      var pos = 0
      var length = 8
      var more = true
      while (more) {
        val chars = encoded.substring(pos, pos + length).toCharArray
        for (idx <- chars.indices) {
          chars(idx) = (chars(idx) ^ (key ^ mask(idx % 7))).toChar
        }
        decoded(count) = new String(chars).intern()
        count += 1
        pos += length
        if (pos < encoded.length) {
          length = encoded.charAt(pos)
          pos += 1
        } else {
          more = false
        }
      }
    }
    decoded
  }
}
