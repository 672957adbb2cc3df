/*
 * Serves a Catalog from an in-memory SchemaMessage and can fall back on an optional ConfigSource
 * parent for databases. Database definitions are copied into a buffer at construction;
 * listDatabases and openDatabase may grow it from the parent. Each successful lookup wraps the
 * definition in a new Provider with the current nodes. The handle, metadata, refresh and remove
 * calls throw, and close does nothing.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.language.postfixOps

import com.ibm.event.api.messages._

private class SchemaCoordinator(schema: SchemaMessage,
                                parent: Option[ConfigSource])
  extends Catalog {

  import SchemaCoordinator._

  def this(source: ConfigSource) = this(source.getSchema(), Some(source))

  private def getSchema(): SchemaMessage = schema
  private def getParent(): Option[ConfigSource] = parent
  private def getDatabases(): ArrayBuffer[DatabaseMessage] = databases

  /**
   * The list is copied only once, so definitions added from the parent last for the life of this
   * object.
   */
  private val databases: ArrayBuffer[DatabaseMessage] =
    getSchema.getDatabasesList().to[ArrayBuffer]

  def getNodes(): Array[Node] =
    getSchema().getNodesList().map(new ToNodesFn(this)).toArray

  def getSchemaVersion(): Long = getSchema().getSchemaVersion()

  def getRootNode(): Node = getNodes filter (new RootNodeFilter(this)) head

  def listDatabases(): Array[Database] = {
    // The parent is consulted only while the buffer is still empty, and AddDatabaseFn receives
    // each of the parent's definitions.
    if (getDatabases.length == 0 && getParent().isDefined)
      getParent().get.getSchema().getDatabasesList().foreach(new AddDatabaseFn(this))
    getDatabases().map(new ToDatabasesFn(this)).toArray
  }

  /**
   * With mustExist false a miss returns None instead of throwing.
   */
  private def lookupDatabase(name: String, mustExist: Boolean):
  Option[Database] = {
    var cached = getDatabases find (new FindDatabaseFn(this, name))
    if (cached.isDefined)
      Some(new Provider(cached.get, getNodes, this.getParent()))
    else if (mustExist)
      throw new Exception(NO_SUCH_DATABASE + name)
    else
      None
  }

  def openDatabase (name: String): Database = {
    // With no parent, a miss throws right away, so the getParent().get below never runs on None.
    val mustExist: Boolean = getParent().isEmpty
    var provider = lookupDatabase(name, mustExist)
    if (provider isDefined)
      provider get
    else {
      // If the parent has no definition, nothing is added, and the second lookup, which must find
      // the name, throws.
      val definition: Option[DatabaseMessage] = getParent().get.lookup(name)
      if (definition isDefined) getDatabases += definition.get
      lookupDatabase(name, true) get
    }
  }

  def remove(): Unit = throw new Exception(NOT_SUPPORTED)

  def refresh(): Unit = throw new Exception(OPEN_DATABASE)

  def openHandle(): Handle = throw new Exception(OPEN_SESSION)

  def openMetadata(): Metadata = throw new Exception(OPEN_METADATA)

  def close(): Unit = { }
}

private object SchemaCoordinator {
  /**
   * Messages are picked by index from two joined runs, as in RemoteSession, with a single salt
   * table.
   */
  private[coordination] val strings = decode("", 64, 21) ++ decode("", 63, 74)
  private[coordination] val NO_SUCH_DATABASE = strings(1)
  private[coordination] val OPEN_METADATA = strings(3)
  private[coordination] val NOT_SUPPORTED = strings(4)
  private[coordination] val OPEN_DATABASE = strings(2)
  private[coordination] val OPEN_SESSION = strings(0)

  def getDefaultParent(): Option[ConfigSource] =
    ConfigRegistry.instance().getDefaultParent()

  // Strings are kept XOR-masked; every piece after the first is preceded by its length.
  private def decode(data: String, firstLength: Int, mask: Int): Seq[String] = {
    val pieces = ArrayBuffer[String]()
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
   * k % 7 never goes above 6, so the default covers position 6 only.
   */
  private def salt(position: Int): Int = position match {
    case 0 => 53
    case 1 => 111
    case 2 => 82
    case 3 => 48
    case 4 => 126
    case 5 => 10
    case _ => 25
  }
}
