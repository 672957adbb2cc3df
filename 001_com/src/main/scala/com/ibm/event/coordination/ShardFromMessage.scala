/*
 * Builds a shard view from a ZKShardMsg snapshot and a fixed array of daemons, resolving the
 * leader and replica node IDs against that array by daemon ID; nothing changes afterwards, so
 * registerCallback does nothing.
 */
package com.ibm.event.coordination

import com.ibm.event.api.message.EventMessage.ZKShardMsg

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class ShardFromMessage(val zkShardMsg: ZKShardMsg, val daemons: Array[Daemon]) extends Shard {

  private val replicaNodeIDs = zkShardMsg.getReplicaNodeIDsList.toList

  override def getShardId(): Int = {
    return zkShardMsg.getShardID
  }

  @throws(classOf[Exception])
  override def getLeader(): Daemon = {
    // Throws an index exception when no daemon in the array carries the leader node ID.
    daemons.filter(_.getId == zkShardMsg.getLeaderNodeID)(0)
  }

  @throws(classOf[Exception])
  override def getReplicas(): ArrayBuffer[Daemon] = {
    replicaNodeIDs.map(r => daemons.find(d => d.getId() == r)).to[ArrayBuffer]
      .flatten[Daemon]
  }

  override def getDaemons(): ArrayBuffer[Daemon] = {
    getReplicas().filter(d => d.isActive())
  }

  override def registerCallback(changeListener: ChangeListener): Unit = {}

}
