/*
 * Reads one database's metadata from a ZooKeeper tree through Curator, building node paths from
 * dbNamespace and the path constants of ZkCoordinatorImpl. Tables and table groups are found by
 * listing child nodes under fixed sub-paths and reading their data. Each table group gets the
 * daemon location under rootNamespace and its own node path.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer

import com.ibm.event.coordination.ZkCoordinatorImpl._

protected class DatabaseImpl(val curator: Curator,
                             val rootNamespace: String,
                             val dbNamespace: String,
                             val name: String) extends Database {
  
  private val logger = org.apache.log4j.Logger.getLogger(this.getClass.getName)

  override def getName(): String = name

  @throws(classOf[Exception])
  override def getId(): Long = throw new Exception("Database ID does not exist")

  override def getTable(tableName: String): Option[Table] = {
    
    val location = dbNamespace + SEPARATOR + TABLES_PATH
    
    if (!curator.hasNode(location)) {
      return None
    }
    
    val tables = curator.getChildren(location)
    
    // Linear scan where a table's name is the data of its child node, not the node name; the first
    // child whose data equals tableName wins.
    for (table <- tables) {
      val tableLocation = location + SEPARATOR + table
      val data = curator.getData(tableLocation)
      
      if (data == tableName) {
        return Some(new TableImpl(curator, tableLocation, tableName))
      }
    }
    
    None
  }

  @throws(classOf[Exception])
  override def getTableGroups(): Array[TableGroup] = {
    
    val location = dbNamespace + SEPARATOR + TG_LOCATION_PATH
    
    if (curator.hasNode(location)) {
      val zookeeperChildren = curator.getChildren(location)

      // Sized to the child count so each child fills exactly one slot via the counter i.
      val tgs = new Array[TableGroup](zookeeperChildren.size())

      var i = 0
      for (tg <- zookeeperChildren) {
        val node = location + SEPARATOR + tg
        // The table group name is the data of the child node at node + NAME.
        tgs(i) = new TableGroupImpl(curator, 
                                    rootNamespace + DAEMON_LOCATION_PATH, 
                                    node, 
                                    curator.getData(node + NAME))
        i += 1
      }
      tgs
    } else {
      // TODO: Should getTableGroups fail if a tablegroup has not been defined?
      logger.trace("TableGroups do not exist")
      // A missing table group node gives an empty array, not an error.
      new Array[TableGroup](0)
    }
  }

  @throws(classOf[Exception])
  override def getTableGroup(tableGroupID: String): TableGroup = {

    val parentNode = dbNamespace + SEPARATOR + TG_LOCATION_PATH 
      // getSequentialChild maps the ID to a child node name; with no match the path ends in
      // "NOTFOUND", which the hasNode check below then tests.
      val location = parentNode + SEPARATOR +
        new ZkUtil().getSequentialChild(curator, parentNode, tableGroupID).getOrElse("NOTFOUND")

    if (!curator.hasNode(location)) {
      // TODO: Should getTableGroup fail if the requested tablegroup has not been defined?
      logger.trace(s"TableGroup $tableGroupID does not exist")
      throw new Exception(s"TableGroup $tableGroupID does not exist")
    }

    new TableGroupImpl(
      curator, 
      rootNamespace + DAEMON_LOCATION_PATH,
      location,
      curator.getData(location + NAME)
    )
  }

  @throws(classOf[Exception])
  override def getSharedPath(): String = {
    val path: String = dbNamespace + SEPARATOR + DATABASE_SHARED_PATH
    val sharedPath = curator.getData(path)
    // A null read means the shared path node holds no data, which is reported as an exception.
    if (sharedPath == null)
      throw new Exception(s"$path does not exist")
    sharedPath
  }

  override def toString(): String = {
    s"Database(rootNameSpace: $rootNamespace, dbNamespace: $dbNamespace, name: $name)"
  }
}
