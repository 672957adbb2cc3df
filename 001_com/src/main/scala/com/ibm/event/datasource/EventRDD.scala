/*
 * Runs one query across every daemon that CoordinationHandleCache returns for the database, with
 * one partition per daemon. Each partition is built once, when the RDD is constructed, and carries
 * the daemon's host and port plus client credentials, timeouts and token settings read from
 * ConfigurationReader. compute opens a QueryOneEngineIterator for the partition's daemon, passing
 * the siql text and the transaction scan buffers, and registers a close of that iterator on task
 * completion.
 */
package com.ibm.event.datasource

import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.ibm.event.CoordinationHandleCache
import org.apache.spark.sql.types.StructType

import com.ibm.event.common.ConfigurationReader

class EventRDD(sc: SparkContext,
               schema: StructType,
               database: String,
               siql: String,
               tranScanBuffs: Seq[Array[Byte]])
    extends RDD[InternalRow](sc, Nil) {

  private val eventParititons = {
    // for each daemon we create a event partition
    val daemons = CoordinationHandleCache.getHandles(database)
    // Counts up from 0 in handle order, so the partition for the n-th daemon has index n, the same
    // position getPreferredLocations looks up.
    var p = 0
    daemons.map { d =>
      val eventPartition = new EventPartition(p, d.getHostname, d.getPort,
        ConfigurationReader.clientUser, ConfigurationReader.clientPassword,
        ConfigurationReader.clientConnectionTimeout, ConfigurationReader.clientConnectionAckTimeout,
        ConfigurationReader.hasSecurityToken, ConfigurationReader.getSecurityToken)
      p = p + 1
      eventPartition
    }
  }

  // no two partitions may point at the same host and port
  assert(eventParititons.map(part => (part.hostName, part.portNumber))
    .groupBy(l => l).mapValues(_.size).
    filter(t => t._2 > 1).isEmpty)

  /**
   * Sorting by index keeps the returned order in line with the index-based lookups into
   * eventParititons.
   */
  override def getPartitions: Array[Partition] =
    eventParititons.sortWith(_.index < _.index).toArray[Partition]

  override def getPreferredLocations(split: Partition): Seq[String] = {
    if (split.index >= eventParititons.length) {
      // if no daemon is running just dummy
      Seq("localhost")
    }
    else {
      // return host of the daemon
      Seq(eventParititons(split.index).hostName)
    }
  }

  override def compute(thePart: Partition, context: TaskContext): Iterator[InternalRow] = {
    val part = thePart.asInstanceOf[EventPartition]

    // Execute query here and return result iterator
    val resultIterator =
      new QueryOneEngineIterator(
        siql,
        tranScanBuffs,
        schema,
        part.hostName,
        part.portNumber,
        part.userid,
        part.password,
        part.connectionTimeout,
        part.connectionAckTimeout,
        part.hasSecurityToken,
        part.securityToken)

    // Runs close when the task ends, including when the consumer stops reading before the iterator
    // is exhausted.
    context.addTaskCompletionListener[Unit](context => resultIterator.close())
    resultIterator
  }
}
