/*
 * Manages entries kept in a Session opened under the coordinator's name, read from child nodes
 * beneath the configured path. The Registry and Store are built once from that session at
 * construction and returned as the cursor and the transaction. Every operation except release
 * first calls checkOpen, which throws once release has closed the session and set it to null. The
 * snapshot methods read children under the path plus getSuffix, while getEntries and lookup work
 * under the path plus getPathSeparator.
 */
package com.ibm.event.coordination

import org.apache.log4j.Logger

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.Map
import scala.runtime.IntRef

/**
 * Coordinator whose entries are kept in a session under a path.
 */
class RemoteCoordinator(name : String, path : String) extends Coordinator {
  import RemoteCoordinator._

  val getName = name

  val getPath = path

  private val getLogger = Logger.getLogger(getClass.getName)

  private[this] var session = new Session(name)
  private[this] def setSession(d : Session) = session = d
  def getSession : Session = session
  
  /**
   * openCursor and openTransaction return these same instances on every call rather than new ones.
   */
  private val getRegistry = new Registry(getSession)

  private val getStore    = new Store(getSession, getRegistry)

  /**
   * Both flush and reset do nothing when no node named getPrefixName exists; flush deletes that
   * node, whereas reset calls clear on it.
   */
  override def flush {
    checkOpen

    if(getSession.exists(getPrefixName)) {
      getSession.delete(getPrefixName)
    }
  }

  override def reset {
    checkOpen

    if(getSession.exists(getPrefixName)) {
      getSession.clear(getPrefixName)
    }
  }

  /**
   * Checks to see if the coordinator is not closed
   */
  protected[this] def checkOpen {
    // The session is null only after release, so every guarded call fails from then on.
    if(getSession == null) {
      getLogger.trace(strings(1))
      throw new Exception(strings(6))
    }
  }

  override def openCursor : Cursor = {
    checkOpen

    return getRegistry
  }

  /**
   * Entries are read from the session on each call.
   */
  override def snapshotItems : Array[Node] = {
    collectEntries.values.toArray
  }

  /**
   * If no node passes the filter, or the path is absent, head on the empty array throws
   * NoSuchElementException.
   */
  override def first = snapshotItems.filter(new RemoteNodeFilter(this)).head

  override def getRevision : Long = 0L

  private[this] def collectEntries : Map[String, Node] = {
    checkOpen

    // A fresh map is built on each call, so every snapshot reflects the session's current
    // children.
    val entries = Map[String, Node]()

    val tpath = getPath + getSuffix

    if(getSession.exists(tpath)) {
      val keys = getSession.getChildren(tpath)

      asScalaBuffer(keys).foreach(new RemoteEntryLoader(this, entries, tpath))
    }

    return entries
  }

  override def openTransaction : Transaction = {
    checkOpen

    return getStore
  }

  override def getEntries : Array[Handle] = {
    checkOpen

    val tpath = getPath + getPathSeparator

    if(!getSession.exists(tpath)) {
      getLogger.trace(strings(0))

      return (new Array[Handle](0))
    }

    val keys = getSession.getChildren(tpath)

    val r = new Array[Handle](keys.size)

    // The IntRef starts at 0 and is shared by every RemoteHandleLoader call so they can fill r in
    // turn; any slot left unset stays null.
    val index = IntRef.create(0)

    asScalaBuffer(keys).foreach(new RemoteHandleLoader(this, tpath, r, index))

    return r
  }

  override def lookup(key : String) : Handle = {
    checkOpen

    val actualKey = {
      val resolved = new PathResolver().resolve(getSession, getPath + getPathSeparator, key)

      // When the resolver returns None, the key comes from DefaultName instead.
      if(resolved.isDefined) resolved.get else new DefaultName(this).apply()
    }

    val tpath = getPath + getPathSeparator + getEmptyValue + actualKey

    val found = getSession.exists(tpath)

    if(!found) {
      getLogger.trace(strings(2) + key + strings(3) + actualKey)

      throw new Exception(strings(4) + key + strings(5) + tpath)
    }

    return new SessionHandle(getSession, getPath, tpath, key)
  }

  /**
   * Calling release twice is harmless, because the second call sees the null session and returns.
   */
  override def release {
    if(getSession != null) {
      getSession.close
      setSession(null)
    }
  }
}

/**
 * Static literals for {@link RemoteCoordinator}
 */
object RemoteCoordinator {
  private val strings = {
    val ss=new Array[String](7)
    ss(0)="/N.n>$7K.nH'rbY\\v2VcEF;4I%Q{E\"@.8"
    ss(1)="8tQ#<,l%,ixZt#<XF5dnMc=R~1OH:$)vo`=80F "
    ss(2)="*+v_!oGT=wa~S-WP92o9%+Y"
    ss(3)="_Bx"
    ss(4)="\\)aej4;d)p8\".J^#7|ewobP5"
    ss(5)="Lz\\h@x"
    ss(6)="q_*K7Xn<{8mS~Aaf!xa%XRcgmm4E}kV On^&}K?"
    ss
  }

  private val keyStrings = {
    val ss=new Array[String](13)
    ss(0)="sOYJ3"
    ss(1)="m"
    ss(2)="porv"
    ss(3)="-"
    ss(4)="-porv"
    ss(5)="uk`f"
    ss(6)="`jyvx"
    ss(7)="xgpd"
    ss(8)="if"
    ss(9)="-gl`jo"
    ss(10)="uh{d"
    ss(11)="oalg"
    ss(12)="wfs|jor"
    ss
  }

  val getPrefixName = keyStrings(9)

  val getSuffix        = keyStrings(0)
  
  val getSeparator     = keyStrings(1)
  val getPathRoot      = keyStrings(4)
  val getPathSeparator = keyStrings(3)
  val getVersionKey    = keyStrings(12)

  val getTypeKey    = keyStrings(7)
  val getEmptyValue = ""
  val getIdKey      = keyStrings(8)
  val getNameKey    = keyStrings(11)
  val getCountKey   = keyStrings(6)
  
  val getSizeKey  = keyStrings(10)
  val getRootKey  = keyStrings(2)
  val getDataKey  = keyStrings(5)

  def getDefaultPrefix = getPrefixName

  
  private val getMaxBufferSize = 4000

}
