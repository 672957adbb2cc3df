/*
 * Spark partition function that writes one partition of rows to a file through a writer from
 * WriterFactory, using the context's table settings and the batch ID, and then reports the file
 * name to a result accumulator.
 */
package com.ibm.event.rollup.writer

import org.apache.hadoop.conf.Configuration
import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import org.apache.spark.util.LongAccumulator

object PartitionWriter {
  private final val suffix = "".intern()
}

final class PartitionWriter(context: WriterContext, batchId: Long,
                            rowCounter: LongAccumulator,
                            resultAccumulator: ResultAccumulator)
    extends Serializable with (Iterator[Row] => Unit) {
  outer =>

  override def apply(v1: Iterator[Row]) = writePartition(v1)

  @inline private def writePartition(iterator: Iterator[Row]) = {
    // Adds one per partition, not one per row.
    rowCounter.add(1)

    // Get the ID for that partition.
    val partitionId = TaskContext.get().partitionId()

    val config = new Configuration
    // A new Hadoop Configuration is made for each partition; only the file name and the writer are
    // used from the returned tuple.
    val (partitionFileName, writer, _, _, _, _, _) =
      WriterFactory.create(config, context.databaseName, context.tableName, context.schema,
        context.tablePath, context.keyColumns, context.partitionColumns,
        partitionId, batchId, null, context.writerOptions,
        context.compression, context.rollupSettings)

    // Write all rows in that partition.
    while (iterator.hasNext) {
      val next = iterator.next
      writer.a(next)
    }

    // complete the partition file
    writer.l()

    // Each partition adds a two-element list: the file name with the shared suffix appended, then
    // a constant second element.
    resultAccumulator.add(
      List[String](partitionFileName + PartitionWriter.suffix, "")
    )
  }
}
