package com.ibm.event.coordination

import org.apache.zookeeper.CreateMode

trait TableShard {

  /**
    * put accumulatively calculated roll up serial number (roll_up_sn) for shard
    */
  def putRollUpSN(rollUpSN: Long): Unit

  /**
    * get roll up serial number (roll_up_sn) for shard.
    * The optimizer needs to know the roll_up_sn. The optimizer first fetches
    * the roll_up_sn from zookeeper and send the roll_up_sn with a query from client
    * When the query runs, it fetches live tablets with higher sequence number than rolledSN on groom
    */
  def getRollUpSN(): Option[Long]

  /**
    * put the largest tabletID which has been rolled for shard
    */
  def putLastRolledTabletID(groomBlockID: Long): Unit

  /**
    * get the largest tablet ID, until which the tablets have been rolled
    * The zookeeper BuildTask updates the last_rolled_tabletID after successfully building the groomBlocks
    * The daemon DeleteTask fetches last_rolled_tabletID from zookeeper and
    * deletes tablets on groom with equal or smaller tablet IDs
    */
  def getLastRolledTabletID(): Option[Long]

  /**
    * get ID of last tablet on groom for this shard. Tablet IDs are assigned sequentially
    * by groom to tablets it uploads to shared storage.
    * `Last` means tablet which has been uploaded last. It has the highest tablet ID value
    */
  def getLastTabletIDs(): Option[Array[Long]]

}

/**
  *  @param curator: the zookeeper client
  *  @param tableShardPath: the table shard zk node path
  *  @param shardID: the shard id
  */
protected class TableShardImpl(curator: Curator, tableShardPath: String,
                               shardID: Long) extends TableShard {

  /**
    * put accumulatively calculated roll up serial number (roll_up_sn) for shard
    */
  override def putRollUpSN(rollUpSN: Long): Unit = {
    val location = tableShardPath + ZkCoordinatorImpl.SEPARATOR + ZkCoordinatorImpl.ROLLUP_SN_PATH
    // Updates in place when the node exists and creates it only when missing, since creating an
    // existing znode fails.
    if (curator.hasNode(location)) {
      curator.setData(location, rollUpSN.toString)
    } else {
      // PERSISTENT keeps the value after this client's session ends; the node is created as a
      // ROLLUP_SN_PATH child of tableShardPath with the number as its data.
      curator.createFullPathWithMode(tableShardPath, CreateMode.PERSISTENT, ZkCoordinatorImpl.ROLLUP_SN_PATH,
                                     rollUpSN.toString)
    }
  }

  /**
    * get roll up serial number (roll_up_sn) for shard.
    * The optimizer needs to know the roll_up_sn. The optimizer first fetches
    * the roll_up_sn from zookeeper and send the roll_up_sn with a query from client
    * When the query runs, it fetches live tablets with higher sequence number than rolledSN on groom
    */
  override def getRollUpSN(): Option[Long] = {
    val location = tableShardPath + ZkCoordinatorImpl.SEPARATOR + ZkCoordinatorImpl.ROLLUP_SN_PATH
    if (curator.hasNode(location)) {
      // Values are stored as decimal text, so data that is not a whole number throws
      // NumberFormatException here rather than returning None.
      Some(curator.getData(location).toLong)
    } else {
      None
    }
  }

  /**
    * put the largest tabletID which has been rolled for shard
    */
  override def putLastRolledTabletID(groomBlockID: Long): Unit = {
    val location = tableShardPath + ZkCoordinatorImpl.SEPARATOR + ZkCoordinatorImpl.LAST_ROLLED_TABLETID_PATH
    if (curator.hasNode(location)) {
      // if last rolled tablet ID node exists, update with new last rolled tabletID
      curator.setData(location, groomBlockID.toString)
    } else {
      // Same create-or-update pattern as putRollUpSN, with the id stored as decimal text.
      curator.createFullPathWithMode(tableShardPath, CreateMode.PERSISTENT, ZkCoordinatorImpl.LAST_ROLLED_TABLETID_PATH,
                                     groomBlockID.toString)
    }
  }

  /**
    * get the largest tablet ID, until which the tablets have been rolled
    * The zookeeper BuildTask updates the last_rolled_tabletID after successfully building the groomBlocks
    * The daemon DeleteTask fetches last_rolled_tabletID from zookeeper and
    * deletes tablets on groom with equal or smaller tablet IDs
    */
  override def getLastRolledTabletID(): Option[Long] = {
    val location = tableShardPath + ZkCoordinatorImpl.SEPARATOR + ZkCoordinatorImpl.LAST_ROLLED_TABLETID_PATH
    if (curator.hasNode(location)) {
      // None only when the node is missing; data that does not parse as a number throws.
      Some(curator.getData(location).toLong)
    } else {
      None
    }
  }

  /**
    * get ID of last tablet on groom for this shard. Tablet IDs are assigned sequentially
    * by groom to tablets it uploads to shared storage.
    * `Last` means tablet which has been uploaded last. It has the highest tablet ID value
    */
  override def getLastTabletIDs(): Option[Array[Long]] = {
    val location = tableShardPath + ZkCoordinatorImpl.SEPARATOR + ZkCoordinatorImpl.LAST_TABLETID_PATH
    if (curator.hasNode(location)) {
      // The node holds comma-separated ids, so "12,15,20" gives Array(12, 15, 20); any part that
      // is not a whole number throws NumberFormatException.
      Some(curator.getData(location).split(",").map(_.toLong))
    } else {
      None
    }
  }

}
