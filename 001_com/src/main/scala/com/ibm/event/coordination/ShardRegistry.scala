/*
 * Declares the registry operations for databases, table groups, shards, replica layouts and shard
 * servers, which report a Status or return nothing. The companion object holds the path segments
 * and child-node names that an implementation joins with SEPARATOR under ROOT_PATH. Status is a
 * two-value enumeration of success and error.
 */
package com.ibm.event.coordination

trait ShardRegistry {
  def addDatabase(path: String, name: String): Status.Value
  def addTableGroup(database: String, id: String): Status.Value
  def addShard(database: String, tableGroup: String, id: String): Status.Value
  def addShard(database: String, tableGroup: String, id: Int): Status.Value
  def addShardWithServer(database: String, tableGroup: String, id: String, daemon: String, port: Int): Status.Value
  def addTotalNodes(database: String, tableGroup: String, count: Int): Unit
  def addShardReplica(database: String, tableGroup: String, shardNodeArray: Array[Int]): Unit
  def updateShardReplica(database: String, tableGroup: String, shard: Int, shardNodeArray: Array[Int]): Unit
  def addServer(database: String, tableGroup: String, id: String, daemon: String, port: Int): Status.Value
  def addServer(database: String, tableGroup: String, shard: String, daemon: String, daemonPath: String, port: Int): Status.Value
  def removeServer(database: String, tableGroup: String, id: String, daemon: String, port: Int): Status.Value
}

object ShardRegistry {

  /**
   * Empty payload written when a server node is created under a shard.
   */
  val NO_DATA = ""
  val ROOT_PATH = "/ngp/event/d"
  val SHARED_PATH = "sharedpath"
  val DATABASES_PATH = "databases"
  val DATABASE = "database"
  val TABLEGROUPS_PATH = "tablegroups"
  /**
   * Names a child of each table group that holds a decimal-string counter, starting at "0" and
   * raised by one for each added shard.
   */
  val SHARD_COUNT = "shardcount"
  val SHARDING_METHOD = "shardingmethod"
  val REPLICA_COUNT = "replicacount"
  /**
   * Names children that hold packed 4-byte integers rather than text: all replica nodes of each
   * shard, and one leader per shard.
   */
  val SHARD_REPLICAS = "shardreplicas"
  val SHARD_LEADERS = "shardleaders"
  val TABLEGROUP = "tablegroup"
  val SHARDS_PATH = "shards"
  val SHARD = "shard"
  val NAME = "name"
  val SHARD_SERVERS = "servers"
  val SEPARATOR = "/"
}

object Status extends Enumeration {
  type Status = Value
  val SUCCESS, ERROR = Value
}
