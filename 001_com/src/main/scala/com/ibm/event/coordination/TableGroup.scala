/*
 * Exposes a table group's shards in two ways. TableGroupImpl reads the shard count from ZooKeeper
 * through Curator, under the node path l, and builds ShardImpl objects on each call.
 * TableGroupFromMessage builds ShardFromMessage objects from a ZKTableGroupMsg and a daemons
 * array, with no ZooKeeper access. Neither caches shards, so each call makes new objects.
 */
package com.ibm.event.coordination

import org.apache.log4j.Logger

import com.ibm.event.api.message.EventMessage.{ZKShardMsg, ZKTableGroupMsg}
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable

trait TableGroup {

  /**
   * get the name of the table group
   */
  def getName: String

  /**
   * get all shards for the table group
   */
  def getShards: Array[Shard]

  /**
   * get a shard of specific shard id
   * @param shardId: the shard id
   */
  def getShard(shardId: Int): Shard

  /**
   * retrieve the current shard count for the table group
   */
  def getShardCount(): Int

  /**
   * get the shard map of replicas
   */
  def getShardMap: mutable.Map[Int, ArrayBuffer[Daemon]]

}

object TableGroupImpl {
  private val SHARD_LOCATION_PATH = "shards"
  private val SHARD_COUNT = "shardcount"
  private val SEPARATOR = "/"
}

protected class TableGroupImpl(val curator: Curator,
                               val daemonPath: String,
                               val l: String,
                               val name: String) extends TableGroup {

  private val logger: Logger = Logger.getLogger(this.getClass.getName)
  /**
   * The four paths sit directly under l: for l = "/tg", shardCountPath is "/tg/shardcount", and
   * the other three use ShardRegistry's node names.
   */
  private val shardLeadersPath: String = l + TableGroupImpl.SEPARATOR + ShardRegistry.SHARD_LEADERS
  private val shardCountPath: String = l + TableGroupImpl.SEPARATOR + TableGroupImpl.SHARD_COUNT
  private val shardReplicasPath: String = l + TableGroupImpl.SEPARATOR + ShardRegistry.SHARD_REPLICAS
  private val shardReplicaCountPath: String = l + TableGroupImpl.SEPARATOR + ShardRegistry.REPLICA_COUNT

  override def getName(): String = this.name

  override def getShardCount(): Int = {
    // if the shard count is not found, return 0
    val c = curator.getData(shardCountPath)
    // A missing count (null data) gives 0 here, while getShards and getShardMap parse the count
    // with no such fallback.
    if (c == null) 0 else c.toInt
  }

  @throws(classOf[Exception])
  override def getShards(): Array[Shard] = {
    val shardCount = curator.getData(shardCountPath).toInt
    val shards = new Array[Shard](shardCount)
    // Shard ids are the positions 0 until the count: a count of 3 gives shards 0, 1 and 2.
    for (i <- shards.indices) {
      shards(i) = new ShardImpl(curator, daemonPath, i, shardLeadersPath, shardReplicasPath, shardReplicaCountPath)
    }
    shards
  }

  @throws(classOf[Exception])
  override def getShardMap(): mutable.Map[Int, ArrayBuffer[Daemon]] = {
    val shardMap: mutable.Map[Int, ArrayBuffer[Daemon]] = mutable.Map()
    val shardCount = curator.getData(shardCountPath).toInt
    for(i <- 0 until shardCount) {
      val shard: Shard = new ShardImpl(curator, daemonPath, i, shardLeadersPath, shardReplicasPath, shardReplicaCountPath)
      // Keys come from each shard's own getShardId, and getReplicas runs once per shard.
      shardMap(shard.getShardId()) = shard.getReplicas()
    }
    shardMap
  }

  @throws(classOf[Exception])
  override def getShard(shardId: Int): Shard = new ShardImpl(curator, daemonPath, shardId, shardLeadersPath, shardReplicasPath, shardReplicaCountPath)
}

class TableGroupFromMessage (
    zkTableGroupMsg: ZKTableGroupMsg,
    daemons: Array[Daemon]) extends TableGroup {

  private val shards: Array[ZKShardMsg] =
    // Copies the message's shard list into an array, keeping the list's order.
    zkTableGroupMsg.getShardsList.toArray(
      new Array[ZKShardMsg](zkTableGroupMsg.getShardsCount()))

  override def getName: String = {
    zkTableGroupMsg.getName
  }

  override def getShards: Array[Shard] = {
    shards.map(s => new ShardFromMessage(s, daemons).asInstanceOf[Shard])
  }

  override def getShard(shardId: Int): Shard = {
    // shardId is used as a position in the message's shard list, not matched against getShardID.
    // An id past the end throws ArrayIndexOutOfBoundsException.
    new ShardFromMessage(shards(shardId), daemons)
  }

  override def getShardCount(): Int = {
    shards.length
  }

  override def getShardMap: mutable.Map[Int, ArrayBuffer[Daemon]] = {
    val shardMap: mutable.Map[Int, ArrayBuffer[Daemon]] = mutable.Map()
    for (s <- shards) {
      // Keys come from the message's getShardID, so a repeated id overwrites the earlier entry.
      shardMap(s.getShardID) = new ShardFromMessage(s, daemons).getReplicas()
    }
    shardMap
  }
}
