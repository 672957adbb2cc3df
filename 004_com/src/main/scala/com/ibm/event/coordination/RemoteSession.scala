/*
 * Implements Catalog against a CoordinationClient created from the session name, turning catalog
 * calls into checks and reads on path plus fixed keys: nodes come from the children of one key and
 * databases from another. Every operation that runs ensureOpen treats a null client as a closed
 * session, so close must come last and those calls throw after it. One Registry and one Indexer
 * are built from the same client and returned by openHandle and openMetadata.
 */
package com.ibm.event.coordination

import java.util

import org.apache.log4j.Logger

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.language.postfixOps

private class RemoteSession(name: String, path: String)
  extends Catalog {

  import RemoteSession._

  private val logger = Logger.getLogger(getClass.getName)

  private def getName(): String = name
  private def getPath(): String = path
  private def getLogger(): Logger = logger
  private def getCache(): CoordinationClient = cache
  private def setCache(client: CoordinationClient): Unit =
    cache = client
  private def getRegistry(): Registry = registry
  private def getIndexer(): Indexer = indexer

  /**
   * close sets this to null. It must stay declared before registry and indexer: fields initialize
   * in order, so getCache would still return null while they are built.
   */
  private var cache: CoordinationClient = new CoordinationClient(name)
  private val registry: Registry = new Registry(getCache)
  private val indexer: Indexer = new Indexer(getCache, getRegistry)

  /**
   * asRuntime returns its argument, so the caught exception is rethrown unchanged.
   */
  @throws(classOf[Exception])
  private def ensureOpen() = try getCache() match {
    case null =>
      getLogger().trace(CLOSED)
      throw new Exception(SESSION_CLOSED)
    case _ =>
  } catch {
    case e: Exception => throw asRuntime(e)
  }

  /**
   * Deletes the getKey2 key only when it exists, so a second call does nothing; refresh mirrors
   * this by creating it only when it is missing. Neither call puts path in front of the key.
   */
  override def remove(): Unit = {
    ensureOpen
    if (getCache.exists(RemoteSession.getKey2))
      getCache.delete(RemoteSession.getKey2)
  }

  override def refresh(): Unit = {
    ensureOpen
    if (!getCache.exists(RemoteSession.getKey2))
      getCache.create(RemoteSession.getKey2)
  }

  @throws(classOf[Exception])
  override def openHandle(): Handle = {
    ensureOpen
    getRegistry
  }

  /**
   * head throws NoSuchElementException when no node passes RootNodeFilterRemote; if several pass,
   * the first in map iteration order wins.
   */
  override def getRootNode(): Node =
    getNodes.filter(new RootNodeFilterRemote(this)).head

  @throws(classOf[Exception])
  override def getNodes(): Array[Node] = loadNodes().values toArray

  @throws(classOf[Exception])
  override def getSchemaVersion(): Long = 0L

  @throws(classOf[Exception])
  private def loadNodes(): mutable.Map[String, Node] = {
    ensureOpen
    val map = mutable.Map.empty[String, Node]

    val nodesPath = getPath() + RemoteSession.getKey11()
    if (getCache.exists(nodesPath)) {
      val list = getCache.getChildren(nodesPath)
      list.foreach(new CollectNodeFn(this, map, nodesPath))
    }
    map
  }

  @throws(classOf[Exception])
  override def openMetadata(): Metadata = {
    ensureOpen
    getIndexer
  }

  @throws(classOf[Exception])
  def listDatabases(): Array[Database] = {
    ensureOpen
    val dbPath = getPath() + RemoteSession.getKey10()

    // Without the databases key the result is an empty array with only a trace log; otherwise the
    // array is sized to the child count before CollectDatabaseFn runs.
    val databases = if (getCache.exists(dbPath)) {
      var list: util.List[String] = getCache.getChildren(dbPath)
      val databases = new Array[Database](list.size())
      var index = 0
      list.foreach(new CollectDatabaseFn(this, dbPath, databases, index))
      databases
    } else {
      getLogger().trace(NO_DATABASES)
      new Array[Database](0)
    }
    databases
  }

  @throws(classOf[Exception])
  override def openDatabase(name: String): Database = {
    ensureOpen

    // When findEntry finds no entry for the name, DefaultNameFn supplies the id, so an unknown
    // name still produces a path to test.
    val id = new EnsembleCoordinator()
      .findEntry(getCache,
        getPath() + RemoteSession.getKey10(), name)
      .getOrElse(new DefaultNameFn(this).apply())
    val path = getPath() + RemoteSession.getKey10() +
      RemoteSession.getEmptyKey() + id

    try {
      if (getCache.exists(path))
        return new RemoteDatabase(getCache, getPath(), path, name)
    } catch {
      case e: Exception => throw asRuntime(e)
    }
    getLogger().trace(DB_NOT_FOUND + name + AT + id)
    throw new Exception(DATABASE + name + FAILED_OPEN + path)
  }

  /**
   * Once the client is null this does nothing, so close can be called more than once.
   */
  def close(): Unit = if (getCache != null) {
    getCache.close()
    setCache(null)
  }

}

private object RemoteSession {

  /**
   * Each constant below picks its message by index from the two joined runs, so reordering the
   * runs shifts every constant.
   */
  private[coordination] val strings = decode("", 29, 86, messageSalt) ++ decode("", 14, 109, messageSalt)
  private[coordination] val AT = RemoteSession.strings(5)
  private[coordination] val DATABASE = RemoteSession.strings(2)
  private[coordination] val DB_NOT_FOUND = RemoteSession.strings(1)
  private[coordination] val FAILED_OPEN = RemoteSession.strings(4)
  private[coordination] val SESSION_CLOSED = RemoteSession.strings(0)
  private[coordination] val CLOSED = RemoteSession.strings(3)
  private[coordination] val NO_DATABASES = RemoteSession.strings(6)

  private val keyStrings = decode("", 11, 62, keySalt) ++ decode("", 10, 74, keySalt)

  private def getLimit() = limit
  private val limit = 4000

  def getKey2() = key2
  private val key2 = keyStrings(2)
  def getKey11() = key11
  private val key11 = keyStrings(11)
  def getKey12() = key12
  private val key12 = keyStrings(12)
  def getKey0() = key0
  private val key0 = keyStrings(0)
  def getKey10() = key10
  private val key10 = keyStrings(10)
  def getKey1() = key1
  private val key1 = keyStrings(1)
  def getKey7() = key7
  private val key7 = keyStrings(7)
  def getEmptyKey() = emptyKey
  private val emptyKey: String = ""
  def getKey9() = key9
  private val key9 = keyStrings(9)
  def getKey4() = key4
  private val key4 = keyStrings(4)
  def getKey3() = key3
  private val key3 = keyStrings(3)
  def getKey6() = key6
  private val key6 = keyStrings(6)
  def getKey8() = key8
  private val key8 = keyStrings(8)
  def getKey5() = key5
  private val key5 = keyStrings(5)

  def getDefaultKey() = getKey2

  private def asRuntime(e: Exception) = e

  // Strings are kept XOR-masked; every piece after the first is preceded by its length.
  private def decode(data: String, firstLength: Int, mask: Int, salt: Int => Int): Seq[String] = {
    // With firstLength 3 over ten chars, chars 0 to 2 form the first piece, char 3 gives the next
    // length, and the loop stops when start reaches the end. k restarts at 0 for each piece.
    val pieces = mutable.ArrayBuffer[String]()
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = data.substring(start, start + length).toCharArray
      for (k <- chars.indices)
        chars(k) = (chars(k) ^ mask ^ salt(k % 7)).toChar
      pieces += new String(chars).intern()
      start += length
      if (start < data.length) {
        length = data.charAt(start)
        start += 1
      } else more = false
    }
    pieces
  }

  /**
   * k % 7 only goes up to 6, so the default case serves position 6 alone.
   */
  private def messageSalt(position: Int): Int = position match {
    case 0 => 95
    case 1 => 54
    case 2 => 63
    case 3 => 59
    case 4 => 49
    case 5 => 66
    case _ => 10
  }

  private def keySalt(position: Int): Int = position match {
    case 0 => 44
    case 1 => 18
    case 2 => 24
    case 3 => 77
    case 4 => 38
    case 5 => 115
    case _ => 5
  }
}
