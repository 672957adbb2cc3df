/*
 * Keeps the shard layout in a hierarchical node store reached through curator, under
 * ROOT_PATH/databases/<database>/tablegroups/<tablegroup>/shards/<shard>/servers/<daemon>. Each
 * level is found by resolving a name to its sequential child with ZkUtil, starting from the level
 * above, and a RuntimeException is thrown when that node is missing. So a database must be added
 * before its table groups, and a table group before its shards, servers or replica data.
 * Table-group counters are stored as decimal strings, and the replica and leader lists as
 * big-endian 4-byte integers.
 */
package com.ibm.event.coordination

import java.nio.ByteBuffer

import scala.collection.mutable.ArrayBuffer
import org.apache.log4j.Logger

/**
 * daemonRegistry must be a DaemonRegistryImpl at runtime, because getDaemonPath casts it to reach
 * sequential daemon names.
 */
class ShardRegistryImpl(val curator: Curator, val daemonRegistry: DaemonRegistry) extends ShardRegistry {

  import ShardRegistry._

  private val logger = Logger.getLogger(this.getClass.getName)

  private def getDatabasesPath(): String = {
    ROOT_PATH + SEPARATOR + DATABASES_PATH
  }

  /**
   * An unresolved name falls back to the segment "NOTFOUND", and the hasNode check then throws
   * instead of returning a dangling path.
   */
  private def getRealDatabaseSeqPath(database: String): String = {
    val p = getDatabasesPath + SEPARATOR + new ZkUtil().getSequentialChild(curator, getDatabasesPath(), database).getOrElse("NOTFOUND")
    if (!curator.hasNode(p))
      throw new RuntimeException("Database does not exist")
    p
  }

  private def getTableGroupsPath(database: String): String = {
    getRealDatabaseSeqPath(database) + SEPARATOR + TABLEGROUPS_PATH
  }

  private def getTableGroupSeqPath(database: String, tableGroup: String): String = {
    // getTableGroupsPath runs twice here, and each call resolves the database again and checks
    // that it exists.
    val p = getTableGroupsPath(database) + SEPARATOR + new ZkUtil().getSequentialChild(curator, getTableGroupsPath(database), tableGroup).getOrElse("NOTFOUND")
    if (!curator.hasNode(p))
      throw new RuntimeException("TableGroup does not exist")
    p
  }

  private def getShardsPath(database: String, tableGroup: String): String = {
    getTableGroupSeqPath(database, tableGroup) + SEPARATOR + SHARDS_PATH
  }

  private def getShardSeqPath(database: String, tableGroup: String, shard: String): String = {
    val p = SEPARATOR + SHARDS_PATH + SEPARATOR
    // Produces the same prefix as getShardsPath, then appends the shard's resolved sequential
    // child.
    val n = getTableGroupSeqPath(database, tableGroup) + p + new ZkUtil().getSequentialChild(curator, getShardsPath(database, tableGroup), shard).getOrElse("NOTFOUND")
    if (!curator.hasNode(n))
      throw new RuntimeException("Shard does not exist")
    n
  }

  /**
   * The daemon's node is named by its sequential name in the daemon registry, looked up by daemon
   * and port, not by the plain daemon string.
   */
  private def getDaemonPath(shard: String, path: String, daemon: String, port: Int): String = {
    (shard + SEPARATOR + path + SEPARATOR + daemonRegistry.asInstanceOf[DaemonRegistryImpl].getDaemonSeqName(daemon, port))
  }

  /**
   * Success is always returned; any failure surfaces only as an exception thrown by curator.
   */
  override def addDatabase(path: String, name: String): Status.Value = {
    val d = curator.createTrueSequentialFullPath(getDatabasesPath(), DATABASE, name)
    curator.createNode(d + DaemonRegistryImpl.SEPARATOR + SHARED_PATH, path)
    curator.createNode(d + DaemonRegistryImpl.SEPARATOR + NAME, name)
    Status.SUCCESS
  } 

  /**
   * Sets up every child that the later calls read: counters at "0", sharding method "1", and empty
   * replica and leader data that addShardReplica appends to.
   */
  override def addTableGroup(database: String, tablegroup: String): Status.Value = {
    val node = curator.createSimulatedSequentialFullPath(getTableGroupsPath(database), TABLEGROUP, tablegroup)
    curator.createNode(node + DaemonRegistryImpl.SEPARATOR + NAME, tablegroup)
    curator.createNode(node + DaemonRegistryImpl.SEPARATOR + SHARD_COUNT, "0")
    curator.createNode(node + DaemonRegistryImpl.SEPARATOR + REPLICA_COUNT, "0")
    curator.createNode(node + DaemonRegistryImpl.SEPARATOR + SHARDING_METHOD, "1")
    curator.createNode(node + DaemonRegistryImpl.SEPARATOR + SHARD_REPLICAS, "")
    curator.createNode(node + DaemonRegistryImpl.SEPARATOR + SHARD_LEADERS, "")
    Status.SUCCESS
  } 

  /**
   * Parses and rewrites the stored count, so "3" becomes "4"; a value that is not an integer makes
   * parseInt throw.
   */
  def incrementCount(database: String, tableGroup: String, property: String) = {
    val tgpath = getTableGroupSeqPath(database, tableGroup)
    val count = curator.getData(tgpath + SEPARATOR + property)
    curator.setData(tgpath + SEPARATOR + property, (Integer.parseInt(count) + 1).toString)
  }

  /**
   * Shards are numbered by call order: the k-th call appends its first node to leaders at bytes
   * 4k..4k+3, and all its nodes to replicas. For [2,5,7] on empty data, leaders grows by 4 bytes
   * and replicas by 12. An empty array throws at index 0.
   */
  override def addShardReplica(database: String, tableGroup: String, shardNodeArray: Array[Int]) = {
    val tgpath = getTableGroupSeqPath(database, tableGroup)
    var replicas: ArrayBuffer[Byte] = new ArrayBuffer[Byte]()
    var leaders: ArrayBuffer[Byte] = new ArrayBuffer[Byte]()

    replicas ++= curator.getRawData(tgpath + SEPARATOR + SHARD_REPLICAS)
    leaders ++= curator.getRawData(tgpath + SEPARATOR + SHARD_LEADERS)
    leaders ++= ByteBuffer.allocate(4).putInt(shardNodeArray(0)).array
    for (i <- 0 to shardNodeArray.size - 1) {
      replicas ++= ByteBuffer.allocate(4).putInt(shardNodeArray(i)).array()
    }

    curator.setRawData(tgpath + SEPARATOR + SHARD_REPLICAS, replicas.toArray)
    curator.setRawData(tgpath + SEPARATOR + SHARD_LEADERS, leaders.toArray)
  }

  /**
   * Overwrites a shard's entries in place and never grows the data. The replica offset assumes
   * every shard holds this array's length: for index 2 and three nodes the leader goes at byte 8
   * and the replicas at bytes 24, 28 and 32. An index past the stored data throws.
   */
  override def updateShardReplica(database: String, tableGroup: String, index: Int, shardNodeArray: Array[Int]) = {
    val tgpath = getTableGroupSeqPath(database, tableGroup)
    val replicas = curator.getRawData(tgpath + SEPARATOR + SHARD_REPLICAS)
    val leaders = curator.getRawData(tgpath + SEPARATOR + SHARD_LEADERS)
    val l = ByteBuffer.allocate(4).putInt(shardNodeArray(0)).array
    leaders(index * 4) = l(0)
    leaders(index * 4 + 1) = l(1)
    leaders(index * 4 + 2) = l(2)
    leaders(index * 4 + 3) = l(3)

    for (i <- 0 to shardNodeArray.size - 1) {
      val r = ByteBuffer.allocate(4).putInt(shardNodeArray(i)).array
      val o = (index * shardNodeArray.size + i) * 4
      replicas(o) = r(0)
      replicas(o + 1) = r(1)
      replicas(o + 2) = r(2)
      replicas(o + 3) = r(3)
    }

    curator.setRawData(tgpath + SEPARATOR + SHARD_REPLICAS, replicas)
    curator.setRawData(tgpath + SEPARATOR + SHARD_LEADERS, leaders)
  }

  /**
   * The Int overload only raises shardcount and creates no shard node.
   */
  override def addShard(database: String, tableGroup: String, id: Int): Status.Value = {
    incrementCount(database, tableGroup, SHARD_COUNT)
    Status.SUCCESS
  }

  override def addShard(database: String, tableGroup: String, id: String): Status.Value = {
    curator.createSimulatedSequentialFullPath(getShardsPath(database, tableGroup), SHARD, id)
    incrementCount(database, tableGroup, SHARD_COUNT)
    Status.SUCCESS
  }

  /**
   * Overwrites replicacount; it does not add to it.
   */
  override def addTotalNodes(database: String, tableGroup: String, count: Int) = {
    val tgpath = getTableGroupSeqPath(database, tableGroup)
    curator.setData(tgpath + SEPARATOR + REPLICA_COUNT, count.toString)
  }

  /**
   * Creates the shard, counts it, and registers one server under it with an empty payload, all in
   * one call.
   */
  override def addShardWithServer(database: String, tableGroup: String, shard: String, daemon: String, port: Int): Status.Value = {
    val path = curator.createSimulatedSequentialFullPath(getShardsPath(database, tableGroup), SHARD, shard)
    incrementCount(database, tableGroup, SHARD_COUNT)
    curator.createFullPath(getDaemonPath(path, ShardRegistry.SHARD_SERVERS, daemon, port), ShardRegistry.NO_DATA)
    logger.debug("Shard with engine successfully created")
    Status.SUCCESS
  }

  /**
   * A missing shard here returns ERROR instead of throwing, but a missing database or table group
   * still throws from getShardsPath. daemonPath picks the subfolder under the shard.
   */
  def addServer(database: String, tableGroup: String, shard: String, daemon: String, daemonPath: String, port: Int): Status.Value = {
    val shards = getShardsPath(database, tableGroup)
    val path = shards + SEPARATOR + new ZkUtil().getSequentialChild(curator, shards, shard).getOrElse("NOTFOUND")
    if(curator.hasNode(path)) {
      val node = getDaemonPath(path, daemonPath, daemon, port) 
      // Deleting first replaces an earlier registration of the same daemon and port, so
      // createFullPath does not find the node already there.
      if(curator.hasNode(node))
        curator.deleteNode(node)
      curator.createFullPath(node, ShardRegistry.NO_DATA)
      logger.debug("daemon %s successfully registered under shard %s".format(daemon, shard))
      Status.SUCCESS
    } else {
      logger.error("Shard does not exist")
      Status.ERROR
    }
  }

  override def addServer(database: String, tableGroup: String, id: String, daemon: String, port: Int): Status.Value = {
    addServer(database, tableGroup, id, daemon, ShardRegistry.SHARD_SERVERS, port)
  }

  /**
   * Throws if the shard cannot be resolved; otherwise it reports SUCCESS after the delete.
   */
  override def removeServer(database: String, tableGroup: String, id: String, daemon: String, port: Int): Status.Value = {
    curator.deleteNode(getDaemonPath(getShardSeqPath(database, tableGroup, id), ShardRegistry.SHARD_SERVERS, daemon, port))
    Status.SUCCESS
  }
}
