package com.ibm.event.coordination

trait Table {
  /**
    * return: the selected table shard, Option.empty if not found
    */
  def getTableShard(shardID: Int): Option[TableShard]

  /**
    * get the table group ID for current table
    */
  def getTableGroupID(): Option[String]
}

/**
  *  @param curator: the zookeeper client
  *  @param tablePath: the table zk node path
  *  @param tableName: the table zk node name
  */
protected class TableImpl(curator: Curator, tablePath: String, tableName: String) extends Table {

  // get the target tableShard
  override def getTableShard(shardID: Int): Option[TableShard] = {
    val location = tablePath + ZkCoordinatorImpl.SEPARATOR +
      ZkCoordinatorImpl.TABLE_SHARD_PATH_PREFIX + TableImpl.getShardString(shardID)

    // Only an existing znode yields a shard; a missing one gives None rather than a handle to an
    // absent path.
    if (curator.hasNode(location)) {
      Some(new TableShardImpl(curator, location, shardID))
    } else {
      None
    }
  }

  override def getTableGroupID(): Option[String] = {
    val location = tablePath + ZkCoordinatorImpl.SEPARATOR + ZkCoordinatorImpl.TABLE_TABLE_GROUP_ID
    if (curator.hasNode(location)) {
      Some(curator.getData(location))
    } else {
      None
    }
  }

}

private object TableImpl {
  /**
    * shardID string is a zero-padded three digit string
    */
  def getShardString(shardID: Int): String = {
    val strBuilder = new StringBuilder
    val shardStr = shardID.toString
    strBuilder.append("000")
    // Overwrites the tail of "000" with the decimal id, so 7 becomes "007" and 42 becomes "042";
    // ids of up to three digits keep the width fixed.
    strBuilder.replace(3 - shardStr.length, 3, shardStr)
    strBuilder.toString()
  }

}
