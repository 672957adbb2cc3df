package com.ibm.event.coordination

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

import org.apache.log4j.Logger

import com.ibm.event.api.message.EventMessage.ZKNodeMsg

/**
 * <code>Daemon</code> whose metadata is read from zookeeper below the node <code>namespace</code>
 */
protected class DaemonImpl(val c: Curator, serverName: String, val namespace: String) extends Daemon {

  private val logger = Logger.getLogger(this.getClass.getName)

  private val curator = c
  private val shardListener = new ListBuffer[Shard]()

  // Runs during construction, after curator and shardListener are set; moved above them, a
  // callback could fire while shardListener is still null.
  initCallback

  def getLeaderCandidate(): String = {
    val parentPath =
      DaemonRegistryImpl.SERVERS + DaemonRegistryImpl.SEPARATOR + DaemonRegistryImpl.LEADER
    val children = curator.getChildren(parentPath)
    for (child <- children) {
      val data = curator.getData(parentPath + DaemonRegistryImpl.SEPARATOR + child)
      if (data == serverName) {
        // Returns the child's name, not its full path, for the first match found.
        return child
      }
    }
    logger.trace(s"Leader Candidate for daemon $serverName not found")
    // Callers must handle null, returned when no leader child's data equals this server name.
    null
  }

  def setHostname(host: String): Unit = {
    curator.setData(namespace + DaemonImpl.HOSTNAME, host)
  }

  def getHostname(): String = {
    curator.getData(namespace + DaemonImpl.HOSTNAME)
  }

  def getId(): Int = {
    // The id is the namespace node's own data; non-numeric data throws NumberFormatException.
    curator.getData(namespace).toInt
  }

  def getInternalPath(): String = namespace

  def getDPath(): String = {
    curator.getData(namespace + DaemonImpl.PATH)
  }

  def getPort(): Int = {
    curator.getData(namespace + DaemonImpl.PORT).toInt
  }

  def isActive(): Boolean = {
    // Activity is the presence of the node; its content is ignored.
    curator.hasNode(namespace + DaemonImpl.ACTIVE)
  }

  def notifyListener(): Unit = {
    // The cast throws ClassCastException if a registered Shard is not a ShardImpl.
    shardListener.foreach(shard => shard.asInstanceOf[ShardImpl].notifyListener())
  }

  // sets a watcher on the children of the namespace; after each trigger the shards are
  // notified and the watcher is set again
  def initCallback: Unit = {
    curator.addChildrenModifiedCallback(namespace, new CuratorCallback {
      override def modified(): Unit = {
        notifyListener()
        // Registering again after each trigger keeps change notifications flowing for the daemon's
        // lifetime.
        initCallback
      }
    })
  }

  def initShardListener(shard: Shard): Unit = {
    // Duplicates are ignored, so each shard is notified at most once per change.
    if (!shardListener.contains(shard)) {
      shardListener += shard
    }
  }

  def releaseShardListener(shard: Shard): Unit = {
    if (shardListener.contains(shard)) {
      val i = shardListener.indexOf(shard)
      shardListener.remove(i)
    }
  }

  override def toString(): String = {
    s"""Daemon(serverName="$serverName", namespace="$namespace")"""
  }
}

private object DaemonImpl {
  /**
   * These suffixes are appended to namespace, e.g. "<namespace>/clientport".
   */
  private val HOSTNAME = "/hostname"
  private val PORT = "/clientport"
  private val PATH = "/path"
  private val ACTIVE = "/active"
}

/**
 * The class <code>DaemonFromMessage</code> faciliates a typesafe and clean handling
 * of the internal protobuf message.
 *
 * @param zkMsg protobuf representation of zookeeper node metadata for a daemon
 */
protected class DaemonFromMessage(val zkMsg: ZKNodeMsg.Builder) extends Daemon {

  def setHostname(host: String): Unit = {
    zkMsg.setHostname(host)
  }

  def getHostname(): String = {
    zkMsg.getHostname
  }

  def getDPath(): String = {
    zkMsg.getDpath
  }

  def isActive(): Boolean = {
    zkMsg.getIsActive
  }

  def getPort(): Int = {
    zkMsg.getPort
  }

  def getId(): Int = {
    zkMsg.getNodeID
  }
}

/**
 * The trait <code>Daemon</code> defines the API to access the metadata of a daemon.
 */
trait Daemon {

  /**
   * update hostname/ip at runtime
   * @param host hostname/ip of zookeeper node
   */
  def setHostname(host: String): Unit

  /**
   *
   * @return hostname/ip of zookeeper node
   */
  def getHostname(): String

  /**
   *
   * @return daemon data (path) of zookeeper node
   */
  def getDPath(): String

  /**
   *
   * @return zookeeper is active
   */
  def isActive(): Boolean

  /**
   *
   * @return port of the zookeeper node
   */
  def getPort(): Int

  /**
   *
   * @return id of the zookeeper node
   */
  def getId(): Int
}
