/*
 * Session over a ClusterConfig store, scoped by a namespace, that creates and removes the root key
 * node and reads members and pages from children of namespace-prefixed paths. Most operations call
 * ensureStore first, which fails once close has cleared the store, so close must come last. Member
 * listing feeds each child to a PrefixedEntryRegistrar that fills a map, page listing fills an
 * array through a ServerArrayPopulator, and findPage resolves a page key to a child with
 * ZkResolver. The companion decodes log and error text and exposes the key fragments as paths.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable
import scala.runtime.IntRef

import org.apache.log4j.Logger

import ConfigKeys._
import CoordinationSession._

class CoordinationSession(rootPath: String, namespace: String)
    extends Coordination {

  private val logger = Logger.getLogger(getClass.getName)
  private var store = new ClusterConfig(rootPath)

  private val nodeRegistry = new NodeRegistry(store)
  private val watcher = new ByteEncoder(store, nodeRegistry)

  def getRootPath(): String = rootPath
  def getNamespace(): String = namespace

  private def getLogger = logger
  def getStore = store
  private def setStore(s: ClusterConfig) = { store = s }
  private def getNodeRegistry = nodeRegistry
  private def getWatcher = watcher

  /**
   * Throws once close has set the store to null, logging at trace level before throwing.
   */
  def ensureStore(): Unit =
    if (getStore == null) {
      getLogger.trace(messages(4))
      throw new Exception(messages(6))
    }

  private def buildNodeMap(): mutable.Map[String, HostInfo] = {
    ensureStore
    var members = mutable.Map[String, HostInfo]()
    val path = getNamespace + nodeSuffix

    if (getStore.exists(path)) {
      val entries = getStore.getChildren(path)
      // Each child name goes to the registrar along with the map and parent path; when the path is
      // absent the map stays empty.
      entries.foreach(new PrefixedEntryRegistrar(this, members, path))
    }
    members
  }

  def createNode(): Unit = {
    ensureStore
    if (!getStore.exists(keyRoot))
      getStore.create(keyRoot)
  }

  def removeNode(): Unit = {
    ensureStore
    if (getStore.exists(keyRoot))
      getStore.delete(keyRoot)
  }

  def listNodes(): Array[HostInfo] = buildNodeMap.values.toArray
  def firstNode(): HostInfo = {
    // head throws if no listed node passes ActiveHostPredicate, including when there are no nodes
    // at all.
    listNodes.filter(new ActiveHostPredicate).head
  }

  def getNodes(): NodeView = { ensureStore; getNodeRegistry }
  def getSubscription(): EnumLookup = { ensureStore; getWatcher }
  def getOffset(): Long = 0

  def listPages(): Array[NodeBase] = {
    ensureStore
    val path = getNamespace + pagesPrefix

    if (getStore.exists(path)) {
      val entries = getStore.getChildren(path)
      val servers = new Array[NodeBase](entries.size)
      // The IntRef lets the populator share one mutable count across all its calls.
      val counter = IntRef.create(0)
      entries.foreach(new ServerArrayPopulator(this, path, servers, counter))
      servers
    } else {
      // A missing pages path yields an empty array rather than an error.
      getLogger.trace(messages(1)); Array[NodeBase]()
    }
  }

  def findPage(pageKey: String): NodeBase = {
    ensureStore
    val pageOffset = new ZkResolver().findMatch(getStore,
        getNamespace + pagesPrefix, pageKey).getOrElse(new DefaultKey(this)())

    val nodeOffset = getNamespace + pagesPrefix + emptyString + pageOffset
    // If the resolved node is missing, the key and offset are logged at trace and the exception
    // carries the key and full path.
    if (getStore.exists(nodeOffset)) {
      new ServerNode(getStore, getNamespace, nodeOffset, pageKey)
    } else {
      getLogger.trace(messages(2) + pageKey + messages(5) + pageOffset)
      throw new Exception(messages(3) + pageKey + messages(0) + nodeOffset)
    }
  }

  def close(): Unit =
    // Nulling the store makes later ensureStore calls throw, and a second close does nothing.
    if (getStore != null) { getStore.close; setStore(null) }
}

object CoordinationSession {

  /**
   * Two decoded blobs joined in order; the indices used by the session pick log and error text
   * from this array.
   */
  private val messages: Array[String] =
    (unpack("", 14, 73) ++ unpack("", 14, 84)).toArray

  def getKeyRoot(): String = ConfigKeys.getDefaultKey
  
  /**
   * These getters hand out ConfigKeys fragments under other names and do not pair by name, for
   * example getConfigPath returns archivePrefix.
   */
  def getConfigPath(): String = archivePrefix
  def getOwnerPath(): String = metaPrefix
  def getStatePath(): String = lockPrefix
  def getLockPath(): String = indexPrefix
  def getCountPath(): String = ownerPrefix
  def getListPath(): String = dataSuffix
  def getDataPath(): String = listPrefix
  def getIndexPath(): String = emptyString
  def getMetaPath(): String = countPrefix

  def getLeaderPath(): String = leaderPrefix
  def getPagesPath(): String = pagesPrefix
  def getVersionPath(): String = stateSuffix
  def getArchivePath(): String = configPrefix
  def getTempPath(): String = nodeSuffix
  def getBasePath(): String = keyRoot

  /** Splits a blob of length-prefixed entries and unmasks each entry. */
  private def unpack(blob: String, firstLength: Int, key: Int): Seq[String] = {
    val mask = Array(124, 32, 91, 29, 14, 13, 46)
    val entries = mutable.ArrayBuffer[String]()
    var pos = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = blob.substring(pos, pos + length).toCharArray
      for (i <- chars.indices)
        chars(i) = (chars(i) ^ key ^ mask(i % 7)).toChar
      entries += new String(chars).intern
      pos += length
      if (pos < blob.length) {
        length = blob.charAt(pos)
        pos += 1
      } else more = false
    }
    entries
  }
}
