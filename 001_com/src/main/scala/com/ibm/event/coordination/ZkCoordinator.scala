/*
 * Gives two ways to read cluster coordination state through the ZkCoordinator trait.
 * ZkCoordinatorImpl reads daemons and databases live from ZooKeeper under a namespace path, using
 * one Curator client that its daemon and shard registries are also built from. After release() the
 * client is null, and any method that calls validate() throws. ZkCoordinatorFromMessage builds the
 * same view from a ClientZooKeeperInfo message. When given a ZkMessageRetriever, it fetches
 * missing database entries and appends them to its cached buffer.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions._
import scala.collection.mutable

import com.ibm.event.api.message.EventMessage
import org.apache.log4j.Logger

private object ZkCoordinatorImpl {
  private val timeout = 4000

  val BLUSPARK_NAMESPACE = "/ngp/event"
  val DAEMON_LOCATION_PATH = "/d/servers"
  /**
   * This resolves to "/d/servers/__leader", a child of the daemon location. getDaemonsMap skips it
   * because its name does not start with "server".
   */
  val LEADER_PATH = DAEMON_LOCATION_PATH + "/__leader"

  val TG_LOCATION_PATH = "tablegroups"
  val DATABASE_LOCATION_PATH = "/d/databases"
  val DATABASE_SHARED_PATH = "sharedpath"
  val NAME = "/name"
  val SEPARATOR = "/"

  val TABLES_PATH = "tables"
  val TABLE_PATH_PREFIX = "tables"
  val TABLE_SHARD_PATH_PREFIX = "tableshards/tableshard"
  val ROLLUP_SN_PATH = "lastrollupsn"
  val LAST_ROLLED_TABLETID_PATH = "lastrolledtabletid"
  val TABLE_TABLE_GROUP_ID = "tablegroup"
  val LAST_TABLETID_PATH = "lasttabletid"
}

trait ZkCoordinator {
  def deleteAllData(): Unit

  def printTree(): Unit

  def getDaemons(): Array[Daemon]

  def getFirstActiveDaemon(): Daemon

  def getDatabases(): Array[Database]

  def getDatabase(databaseName: String): Database

  def getShardRegistry(): ShardRegistry

  def getDaemonRegistry(): DaemonRegistry

  def getSchemaVersion(): Long

  def release(): Unit
}

protected class ZkCoordinatorImpl(val ensemble: String, val namespace: String =
  ZkCoordinatorImpl.BLUSPARK_NAMESPACE) extends ZkCoordinator {
  private val logger = Logger.getLogger(getClass.getName)

  /**
   * This is a var so that release() can null it. validate() treats null as released.
   */
  private var curator = new Curator(ensemble)

  private val daemonRegistry: DaemonRegistryImpl = new DaemonRegistryImpl(curator)
  private val shardRegistry: ShardRegistryImpl = new ShardRegistryImpl(curator, daemonRegistry)

  /**
   * Removes the whole namespace subtree, for example "/ngp/event", and does nothing when the
   * subtree is absent.
   */
  override def deleteAllData(): Unit = {
    validate()
    if (curator.hasNode(namespace)) {
      curator.deleteRecursively(namespace)
    }
  }

  override def printTree(): Unit = {
    validate()
    if (curator.hasNode(namespace)) {
      curator.print(namespace)
    }
  }

  @throws(classOf[Exception])
  def validate(): Unit = {
    if (curator == null) {
      logger.trace("Coordinator has been released")
      throw new Exception("Coordinator has been released")
    }
  }

  @throws(classOf[Exception])
  def getDaemonRegistry(): DaemonRegistry = {
    validate()
    daemonRegistry
  }

  /**
   * head throws when no daemon is active, including when none are registered.
   */
  override def getFirstActiveDaemon() = getDaemons().filter(d => d.isActive()).head

  @throws(classOf[Exception])
  override def getDaemons(): Array[Daemon] = {
    getDaemonsMap().values.toArray
  }

  @throws(classOf[Exception])
  override def getSchemaVersion() : Long = 0L

  @throws(classOf[Exception])
  private def getDaemonsMap(): mutable.Map[String, Daemon] = {
    validate()
    val daemons = mutable.Map[String, Daemon]()
    // With the default namespace this is "/ngp/event/d/servers", where DaemonRegistryImpl writes.
    val location = namespace + ZkCoordinatorImpl.DAEMON_LOCATION_PATH
    if (curator.hasNode(location)) {
      val zookeeperChildren = curator.getChildren(location)
      for (daemon <- zookeeperChildren) {
        // only children named "server..." are daemon nodes
        if (daemon.startsWith("server")) {
          daemons(daemon) = new DaemonImpl(curator, daemon, location + ZkCoordinatorImpl
            .SEPARATOR + daemon)
        }
      }
    }
    daemons
  }

  @throws(classOf[Exception])
  override def getShardRegistry(): ShardRegistry = {
    validate()
    shardRegistry
  }

  @throws(classOf[Exception])
  override def getDatabases(): Array[Database] = {
    validate()
    val location = namespace + ZkCoordinatorImpl.DATABASE_LOCATION_PATH
    if (curator.hasNode(location)) {
      val zookeeperChildren = curator.getChildren(location)
      // The array is sized to the child count up front, and each slot is filled in turn. Each
      // database's name is read from its "<child>/name" node.
      val ds = new Array[Database](zookeeperChildren.size)
      var i = 0
      for (d <- zookeeperChildren) {
        val logicalDBName = location + ZkCoordinatorImpl.SEPARATOR + d
        ds(i) = new DatabaseImpl(curator, namespace, logicalDBName, curator.getData(logicalDBName +
          ZkCoordinatorImpl.NAME))
        i += 1
      }
      ds
    } else {
      logger.trace("Databases do not exist")
      new Array[Database](0)
    }
  }

  @throws(classOf[Exception])
  override def getDatabase(databaseName: String): Database = {
    validate()
    // This resolves the given name to a child node name. If nothing is found, the "NOTFOUND"
    // fallback usually fails the hasNode check below, so the method ends in the exception.
    val logicalDBName = new ZkUtil().getSequentialChild(curator,
      namespace + ZkCoordinatorImpl.DATABASE_LOCATION_PATH, databaseName).getOrElse("NOTFOUND")
    val location = namespace + ZkCoordinatorImpl.DATABASE_LOCATION_PATH + ZkCoordinatorImpl.SEPARATOR + logicalDBName
    if (curator.hasNode(location)) {
      return new DatabaseImpl(curator, namespace, location, databaseName)
    }
    logger.trace("Database does not exist:" + databaseName + " logicalname: " + logicalDBName)
    throw new Exception("Database does not exist:" + databaseName + " logicalname: " + location)
  }

  /**
   * Release is idempotent: a second call sees null and skips closeClient.
   */
  override def release(): Unit = {
    if (curator != null) {
      curator.closeClient()
      curator = null
    }
  }
}

protected class ZkCoordinatorFromMessage(val zkInfoMsg: EventMessage.ClientZooKeeperInfo,
    val msgRetriever: Option[ZkMessageRetriever] = None) extends ZkCoordinator {

  /**
   * This is a mutable buffer so that getDatabase and getDatabases can append entries fetched from
   * the retriever after construction.
   */
  private val databases = zkInfoMsg.getDatabasesList().to[mutable.ArrayBuffer]
  val daemonList = zkInfoMsg.getNodesList().map {
    nodeMsg => new DaemonFromMessage(nodeMsg.toBuilder)
  }.toArray[Daemon]

  /**
   * This constructor fetches the full message immediately and keeps the retriever for later
   * lookups.
   */
  def this(msgRetriever: ZkMessageRetriever) =
    this(msgRetriever.retrieveFullMessage(), Some(msgRetriever))

  override def getDaemons(): Array[Daemon] = daemonList

  override def getSchemaVersion() : Long = zkInfoMsg.getSchemaVersion

  override def getFirstActiveDaemon() = getDaemons().filter(d => d.isActive()).head

  override def getDatabases(): Array[Database] = {
    // The buffer is refilled only when it is empty and a retriever exists. Once it has entries,
    // later calls reuse them without fetching.
    if (databases.length == 0 && !msgRetriever.isEmpty) {
      msgRetriever.get.retrieveFullMessage().getDatabasesList().foreach(d => {
        databases += d
      })
    }

    databases.map(d => new DatabaseFromMessage(d, getDaemons(), msgRetriever)).toArray[Database]
  }

  private def getDatabaseOption(databaseName: String,
      throwIfNotFound: Boolean): Option[Database] = {
    val d = databases.find(_.getName() == databaseName)
    if (d.isDefined) {
      Some(new DatabaseFromMessage(d.get, getDaemons(), msgRetriever))
    } else {
      if (throwIfNotFound) {
        throw new Exception(s"Could not find ${databaseName}")
      } else {
        None
      }
    }
  }

  override def getDatabase(databaseName: String): Database = {
    // This throws at once only when there is no retriever, since no further data can be fetched.
    // Otherwise a miss returns None and falls through to a single-database fetch.
    val d = getDatabaseOption(databaseName, msgRetriever.isEmpty)
    if (d.isDefined) {
      d.get
    } else {
      val dbMsg = msgRetriever.get.retrieveDatabaseMessage(databaseName)
      if (dbMsg.isDefined) {
        databases += dbMsg.get
      }
      // The retry passes true, so a name the retriever also lacks still ends in "Could not find".
      getDatabaseOption(databaseName, true).get
    }
  }

  override def deleteAllData(): Unit = {
    throw new Exception("ZkCoordinatorFromMessage::deleteAllData() is not implemented")
  }

  override def printTree(): Unit = {
    throw new Exception("ZkCoordinatorFromMessage::printTree() is not implemented")
  }

  override def getShardRegistry(): ShardRegistry = {
    throw new Exception("ZkCoordinatorFromMessage::getShardRegistry() is not implemented")
  }

  override def getDaemonRegistry(): DaemonRegistry = {
    throw new Exception("ZkCoordinatorFromMessage::getDaemonRegistry() is not implemented")
  }

  /**
   * There is no client to close, because this coordinator holds only message data.
   */
  override def release(): Unit = {
    // do nothing
  }
}
