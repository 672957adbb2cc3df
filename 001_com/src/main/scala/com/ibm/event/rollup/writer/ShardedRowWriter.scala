package com.ibm.event.rollup.writer

import com.ibm.event.oltp.ShardWriter

import org.apache.spark.sql.Row

/**
  *  writer function to distribute data to appropriate shard
  */
class ShardedRowWriter(store: RollupContext,
                       shardWriter: ShardWriter)
    extends ((Row) => Unit) with Serializable {

  /**
    * write single row
    */
  final def writeRow(row: Row): Unit = shardWriter.write(
    row,
    store.shardHasher.computeShardHash(row))

  override def apply(row: Row): Unit = writeRow(row)
}
