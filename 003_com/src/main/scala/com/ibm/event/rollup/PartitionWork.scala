package com.ibm.event.rollup

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import com.ibm.event.catalog.TableSchema
import com.ibm.event.example.ControllerableDataGenerator

/**
 * Writes groomed file i of a round: generator i's rows for the round's time, as
 * s{shard}.t{startBlockID + i}.parquet under dir.
 */
private[rollup] class PartitionWork(
  generators: scala.collection.Seq[ControllerableDataGenerator],
  time: Int,
  schema: TableSchema,
  shardID: Int,
  startBlockID: Long,
  dir: Path,
  numRows: Int,
  configuration: Configuration)
    extends ((Int) => Long) with Serializable {

  override def apply(i: Int): Long = {
    val formatter = new FileNameFormatter(schema.partitionColumns)
    val path = new Path(dir, formatter.getGroomParquetFileName("s" + formatter.getShardIDString(shardID), startBlockID + i))
    RollupLoader.writeRows(schema, generators(i).generateRows(time, numRows), path, configuration)
    i
  }
}
