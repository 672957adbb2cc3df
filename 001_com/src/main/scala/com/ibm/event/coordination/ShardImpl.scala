/*
 * Tracks one shard's leader and replica daemons through Curator: leader and replica node IDs are
 * read as packed 4-byte integers from the leaders and replicas nodes, then matched against the
 * data of each child under daemonPath. initCallback runs at construction and again from every
 * watcher; it rebuilds this state and re-registers watchers on the leaders node and on the leader
 * daemon's children, and registered ChangeListeners are notified afterwards. Queries such as
 * getLeader and getDaemons re-scan the daemon children on each call rather than caching daemons.
 */
package com.ibm.event.coordination

import java.nio.ByteBuffer

import org.apache.log4j.Logger

import scala.collection.JavaConversions._
import scala.collection.mutable.{ArrayBuffer, ListBuffer}

class ShardImpl(val curator: Curator,
                val daemonPath: String,
                val sharID: Int,
                val shardLeadersPath: String,
                private[this] val shardReplicasPath: String,
                private[this] val shardReplicaCountPath: String) extends Shard {

  private val logger: Logger = Logger.getLogger(this.getClass.getName)

  private var listeners: ListBuffer[ChangeListener] = new ListBuffer[ChangeListener]
  private var shardDaemon: Daemon = null
  private var leader: Option[Int] = None
  /**
   * Only callbacks in this list act on events; initCallback empties it, so watchers from an
   * earlier round that are still registered with Curator just log.
   */
  private var curatorListeners: ListBuffer[CuratorCallback] = new ListBuffer[CuratorCallback]
  private var replicas: ArrayBuffer[Option[Int]] = new ArrayBuffer[Option[Int]](0)

  // Runs after the fields above are initialized; moving it above them would leave it working on
  // null buffers.
  initCallback()
  override def getShardId(): Int = {
    sharID
  }

  override def getDaemons(): ArrayBuffer[Daemon] = {
    var returnDaemons: ArrayBuffer[Daemon] = new ArrayBuffer[Daemon]
    // With no replicas, the leader alone is returned, and getLeader throws if no active leader is
    // registered. Otherwise each replica ID is matched against every daemon node that holds that
    // ID and has an active child.
    replicas.size match {
      case 0 => returnDaemons += getLeader()
      case _ =>
        val servers = curator.getChildren(daemonPath)
        for (r <- replicas) {
          for (s <- servers) {
            val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s
            if (curator.hasNode(serverPath)) {
              val data = curator.getData(serverPath)
              if (data == r.get.toString && curator.hasNode(serverPath + ShardImpl.ACTIVE)) {
                // TODO : Will have to set active status
                returnDaemons += new DaemonImpl(curator, s, serverPath)
              }
            }
          }
        }
    }
    returnDaemons
  }

  def initCallback(): Unit = {
    curatorListeners.clear()
    // Drops the shard listener on the previous leader daemon before a new one is looked up.
    if (shardDaemon != null) {
      shardDaemon.asInstanceOf[DaemonImpl].releaseShardListener(this)
      shardDaemon = null
    }
    // Init Leader
    // Register a callback on the leaders path.
    initLeaderListener(shardLeadersPath)
    val leaders = curator.getRawData(shardLeadersPath)
    // The leader slot is the shard ID, so shard 3 reads bytes 12 to 15.
    leader = Some(getLeader_(leaders, sharID))
    val server = initLeader_()
    if (server != null) {
      shardDaemon.asInstanceOf[DaemonImpl].initShardListener(this)
      // Also add a listener on the leader daemon's children.
      initDaemonListener(server)
    }

    // Replica IDs sit in consecutive slots per shard: shard 3 with count 2 reads slots 6 and 7; a
    // count of 0 leaves replicas as it was.
    val replicaCount = curator.getData(shardReplicaCountPath)
    if (replicaCount.toInt > 0) {
      replicas = new ArrayBuffer[Option[Int]]
      val replica = curator.getRawData(shardReplicasPath)
      val start = sharID * replicaCount.toInt
      val end = start + replicaCount.toInt - 1
      for (i <- start to end) {
        replicas += Option(getLeader_(replica, i))
      }
    }
  }

  def notifyListener() {
    if (listeners != null) {
      listeners.foreach(_.shardChanged(this))
    }
  }

  def initLeaderListener(path: String) {
    val callback: CuratorCallback = new CuratorCallback {
      override def modified(): Unit = {
        if (!curatorListeners.contains(this)) {
          logger.debug("old Leader listener")
        } else {
          initCallback()
          notifyListener()
        }
      }
    }
    curatorListeners += callback
    curator.addDataModifiedCallback(path, callback)
  }

  def initDaemonListener(path: String) {
    if (!curator.hasNode(path)) {
      return
    }
    val callback: CuratorCallback = new CuratorCallback {
      override def modified(): Unit = {
        if (!curatorListeners.contains(this)) {
          logger.debug("old Daemon listener")
        } else {
          initCallback()
          notifyListener()
        }
      }
    }
    curatorListeners += callback
    curator.addChildrenModifiedCallback(path, callback)
  }

  /**
   * Finds the daemon node whose data equals the leader ID, stores it as shardDaemon and returns
   * its path, or null when none matches; unlike getLeader it ignores the active marker.
   */
  def initLeader_(): String = {
    val servers = curator.getChildren(daemonPath)
    for (s <- servers) {
      val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s
      if (curator.hasNode(serverPath)) {
        val data = curator.getData(serverPath)
        if (data == leader.get.toString) {
          shardDaemon = new DaemonImpl(curator, s, serverPath)
          return serverPath
        }
      }
    }
    null
  }

  /**
   * Reads the big-endian int at byte offset index*4; an index past the array end throws.
   */
  def getLeader_(leaders: Array[Byte], index: Int): Int = {
    ByteBuffer.wrap(Array[Byte](leaders(index * 4), leaders(index * 4 + 1),
      leaders(index * 4 + 2), leaders(index * 4 + 3))).getInt()
  }

  @throws(classOf[Exception])
  override def getLeader(): Daemon = {
    val servers = curator.getChildren(daemonPath)
    for (s <- servers) {
      val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s
      if (curator.hasNode(serverPath)) {
        val data = curator.getData(serverPath)
        // Only a leader with an active child node counts, and the first match wins.
        if (data == leader.get.toString && curator.hasNode(serverPath + ShardImpl.ACTIVE)) {
          return new DaemonImpl(curator, s, serverPath)
        }
      }
    }
    throw new Exception("Shard " + sharID + " has no leader registered")
  }

  def getRawLeader(): Int = {
    leader.get
  }

  @throws(classOf[Exception])
  override def getReplicas(): ArrayBuffer[Daemon] = {
    val servers = curator.getChildren(daemonPath)
    var returnReplicas: ArrayBuffer[Daemon] = new ArrayBuffer[Daemon]
    // Every replica ID must match at least one daemon node, otherwise the whole call throws;
    // several nodes with the same ID are all added.
    for (r <- replicas) {
      var foundDaemon = false
      for (s <- servers) {
        val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s
        if (curator.hasNode(serverPath)) {
          val data = curator.getData(serverPath)
          // Inactive daemons are included as replicas as well.
          if (data == r.get.toString) {
            returnReplicas += new DaemonImpl(curator, s, serverPath)
            foundDaemon = true
          }
        }
      }
      // Check to see if a daemon has been found for this replica, otherwise throw an exception.
      if (!foundDaemon) {
        throw new Exception("Shard " + sharID + " has no daemon registered")
      }
    }
    returnReplicas
  }

  override def registerCallback(changeListener: ChangeListener): Unit = {
    // Listeners are called after every watcher-triggered rebuild, with this shard as argument.
    listeners += changeListener
  }
}

private object ShardImpl {
  val SERVERS: String = "/servers"
  val SEPARATOR: String = "/"
  val ACTIVE: String = "/active"
}
