/*
 * Wraps a Curator client for one ZooKeeper ensemble to create, read, write, delete, list and watch
 * znodes. The constructor starts the client; closeClient nulls it, and every other method needs
 * initClient to have run again before use. Only createFullPathWithMode and createFullPath take the
 * write side of an InterProcessReadWriteLock at a fixed path, so those creates are serialized
 * across all processes using that path. Most methods check hasNode first and throw a plain
 * Exception when the node is missing, while the data getters return null and the setters do
 * nothing.
 */
package com.ibm.event.coordination

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.framework.recipes.locks.InterProcessMutex
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock
import org.apache.curator.RetryPolicy
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.curator.utils.CloseableUtils
import org.apache.curator.utils.ZKPaths
import org.apache.log4j.Logger
import org.apache.zookeeper.CreateMode
import org.apache.zookeeper.Watcher
import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.bufferAsJavaListConverter

class Curator(val ensemble: String) {

  import Curator._
  private val logger: Logger = Logger.getLogger(this.getClass.getName())

  /**
   * Both fields stay null until initClient runs, and the lock is always built on the client
   * current at that time.
   */
  private var client: CuratorFramework = null
  private var lock: InterProcessReadWriteLock = null

  initClient()

  /**
   * Does nothing while a client is open, so repeated calls keep the existing session and lock.
   */
  def initClient() {
    if (client == null) {
      // Base sleep of 1000 ms, with up to 3 retries on connection loss.
      val retryPolicy: RetryPolicy = new ExponentialBackoffRetry(RETRY_VALUE, RETRY_NUMBER)
      client = CuratorFrameworkFactory.newClient(ensemble, retryPolicy)
      lock = new InterProcessReadWriteLock(client, LOCK_PATH)
      client.start()
    }
  }

  /**
   * The lock field is kept here, and the next initClient replaces it with one built on the new
   * client.
   */
  def closeClient() {
    if (client != null) {
      CloseableUtils.closeQuietly(client)
      client = null
    }
  }

  /**
   * Walks depth first, printing each node before its children: "/a" with child "b" prints "/a
   * [data]" and then "/a/b [data]".
   */
  def print(path: String) {
    println("%s [%s]".format(path, getData(path)))
    val children = getChildren(path).asScala
    for (c <- children) {
      print(path + SEPARATOR + c)
    }
  }

  /**
   * A null path gives false without calling the client.
   */
  def hasNode(path: String): Boolean = path != null && client.checkExists().forPath(path) != null

  /**
   * Creates any missing ancestors of parent with empty data, then creates parent/sequentialPath in
   * the given mode, all under the write lock. Returns the path the server created, which is the
   * one to keep.
   */
  def createFullPathWithMode(parent: String, mode: CreateMode, sequentialPath: String, payload: String): String = {
    var mutex: InterProcessMutex = null
    var node: String = null
    try {
      mutex = lock.writeLock()
      mutex.acquire()
      logger.debug("Lock for write acquired. Creating %s".format(sequentialPath))
      if (!hasNode(parent)) {
        client.create().creatingParentsIfNeeded().forPath(parent, "".getBytes())
      }
      // For sequential modes ZooKeeper appends a ten-digit zero-padded counter, so "task-" becomes
      // something like "task-0000000003".
      node = client.create.withMode(mode).forPath(parent + SEPARATOR + sequentialPath, payload.getBytes())
      logger.debug("Server node %s created to represent %s".format(node, sequentialPath))
    } finally {
      mutex.release()
    }
    node
  }

  def createEuphemeralSequentialFullPath(parent: String, sequentialPath: String, payload: String): String = {
    createFullPathWithMode(parent, CreateMode.EPHEMERAL_SEQUENTIAL, sequentialPath, payload)
  }

  /**
   * Builds the name from the payload, so sequentialPath "item-" with payload "42" creates
   * parent/item-42 holding "42". A repeated payload under the same parent makes the create fail
   * because the node exists.
   */
  def createSimulatedSequentialFullPath(parent: String, sequentialPath: String, payload: String): String = {
    createFullPathWithMode(parent, CreateMode.PERSISTENT, sequentialPath + payload, payload)
  }

  def createTrueSequentialFullPath(parent: String, sequentialPath: String, payload: String): String = {
    createFullPathWithMode(parent, CreateMode.PERSISTENT_SEQUENTIAL, sequentialPath, payload)
  }

  /**
   * The existence check runs before the lock is taken, and missing ancestors are created with this
   * same payload.
   */
  def createFullPath(path: String, payload: String) {
    if (hasNode(path)) {
      logger.trace("Node %s already exists...".format(path))
      throw new Exception("Node %s already exist".format(path))
    }

    var mutex: InterProcessMutex = null
    try {
      mutex = lock.writeLock()
      mutex.acquire()
        logger.debug("Lock for write acquired. Creating %s".format(path))
      client.create().creatingParentsIfNeeded().forPath(path, payload.getBytes())
    } finally {
      mutex.release()
    }
  }

  @throws(classOf[Exception])
  def createNode(path: String, data: String) {
    if (hasNode(path)) {
      logger.trace("Node %s already exists...".format(path))
      throw new Exception("Node %s already exist".format(path))
    }
    client.create().forPath(path, data.getBytes())
  }

  @throws(classOf[Exception])
  def createEuphemeralNode(path: String, data: String) {
    if (hasNode(path)) {
      logger.trace("Node %s already exists...".format(path))
      throw new Exception("Node %s already exist".format(path))
    }
    logger.debug("Create Ephemeral node %s".format(path))
    client.create().withMode(CreateMode.EPHEMERAL).forPath(path, data.getBytes())
  }

  @throws(classOf[Exception])
  def deleteNode(path: String) {
    if (hasNode(path)) {
      // guaranteed() makes Curator keep retrying the delete in the background if the connection
      // drops. A node with children cannot be deleted this way.
      client.delete().guaranteed().forPath(path)
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  @throws(classOf[Exception])
  def deleteRecursively(path: String) {
    if (hasNode(path)) {
      // Removes the whole subtree under path, then path itself.
      client.delete().deletingChildrenIfNeeded().forPath(path)
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  // This type of watcher is triggered only once, for more info read the documentation of Zookeeper
  @throws(classOf[Exception])
  def addChildrenModifiedCallback(path: String, listener: CuratorCallback): Watcher = {
    // The WatchedEvent is not passed on, so the listener cannot tell an added or removed child
    // from deletion of the node itself. Call again to keep watching.
    if (hasNode(path)) {
      logger.trace("Adding Callback on node %s".format(path))
      var w = new Watcher() {
        def process(event: org.apache.zookeeper.WatchedEvent) {
          logger.trace("Child was added/removed")
          logger.trace("Watch removed for node %s".format(path))
          listener.modified()
        }
      }
      client.getChildren.usingWatcher(w).forPath(path)
      w
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  @throws(classOf[Exception])
  def addDataModifiedCallback(path: String, listener: CuratorCallback): Watcher = {
    if (hasNode(path)) {
      logger.trace("Adding Callback on node %s".format(path))
      var w = new Watcher() {
        def process(event: org.apache.zookeeper.WatchedEvent) {
          logger.trace("Data was added/removed")
          logger.trace("Watch removed for node %s".format(path))
          listener.modified()
        }
      }
      // Fires on a data change or on deletion of the node.
      client.getData.usingWatcher(w).forPath(path)
      w
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  @throws(classOf[Exception])
  def getChild(path: String): String = {
    if (hasNode(path)) {
      val children = client.getChildren.forPath(path)
      // Picks the first child in the order the server returns, and gives null when there are none.
      if (children.size() > 0)
        children.get(0)
      else
        null.asInstanceOf[String]
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  @throws(classOf[Exception])
  def getChildren(path: String): java.util.List[String] = {
    if (hasNode(path)) {
      client.getChildren.forPath(path)
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  def orderSequence(path: String): java.util.List[String] = {
    if (hasNode(path)) {
      // Sorts child names as strings. For sequential children with a common prefix, the
      // zero-padded counter makes this creation order.
      ZKPaths.getSortedChildren(client.getZookeeperClient.getZooKeeper(), path)
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  def orderSublistSequence(path: String, sublist: java.util.List[String]): java.util.List[String] = {
    if (hasNode(path)) {
      val list = ZKPaths.getSortedChildren(client.getZookeeperClient.getZooKeeper(), path)
      // Keeps the sorted order and drops children absent from sublist. Names in sublist that are
      // not children are ignored.
      list.asScala.filter(sublist.contains(_)).asJava
    } else {
      logger.trace("Node %s does not exist...".format(path))
      throw new Exception("Node %s does not exist...".format(path))
    }
  }

  @throws(classOf[Exception])
  def getRawData(path: String): Array[Byte] = {
    // A missing node yields null here rather than the Exception getChildren throws.
    if (hasNode(path)) {
      client.getData.forPath(path)
    } else {
      logger.trace("Node %s does not exist...".format(path))
      null
    }
  }

  @throws(classOf[Exception])
  def setRawData(path: String, payload: Array[Byte]) {
    if (hasNode(path)) {
      client.setData().forPath(path, payload)
    } else {
      logger.trace("Node %s does not exist...".format(path))
    }
  }

  @throws(classOf[Exception])
  def getData(path: String): String = {
    if (hasNode(path)) {
      // Decodes with the platform default charset, matching the getBytes calls in the setters and
      // creators.
      new String(client.getData.forPath(path))
    } else {
      logger.trace("Node %s does not exist...".format(path))
      null
    }
  }

  @throws(classOf[Exception])
  def setData(path: String, payload: String) {
    if (hasNode(path)) {
      client.setData().forPath(path, payload.getBytes())
    } else {
      logger.trace("Node %s does not exist...".format(path))
    }
  }

}

/**
 * Constants shared by every Curator instance.
 */
object Curator {

  private val RETRY_VALUE = 1000 // 1 second
  private val RETRY_NUMBER = 3
  private val SEPARATOR = "/"
  /**
   * Every instance on the same ensemble locks this one path.
   */
  private val LOCK_PATH = "/ngp/event/d/clientlock"

}

/**
 * Receives the one-shot notifications registered by addChildrenModifiedCallback and
 * addDataModifiedCallback, without any event details.
 */
trait CuratorCallback {

  def modified()

}
