/*
 * Serializable callback that turns each ShardInfo into a shard through a ShardMapper built with
 * the owner's config, and stores it under the shard ID.
 */
package com.ibm.event.coordination

import com.ibm.event.api.shard.ShardInfo

import scala.collection.mutable

final class ShardMapUpdater(owner: ShardOwner, shardMap: mutable.Map[Int, ShardMapper#Shard])
    extends Serializable with (ShardInfo => Unit) {
  outer =>

  override def apply(shard: ShardInfo) = updateShard(shard)

  @inline def updateShard(shard: ShardInfo) = {
    val shardID = shard.getShardID()
    val mapper = new ShardMapper(shard, owner.config)
    // The assignment overwrites any earlier entry, so the last shard seen for an ID wins.
    shardMap(shardID) = mapper.toShard()
  }
}
