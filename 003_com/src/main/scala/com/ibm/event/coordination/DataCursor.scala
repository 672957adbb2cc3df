/*
 * Keeps a cursor over one topic partition in step with a coordination store. Each reload re-reads
 * a stored int for the partition and picks the first host whose partition list is long enough.
 * When a count key is positive, it also loads a block of page slots. Watch callbacks are kept in a
 * pending list that reload clears, so callbacks from an earlier reload stop acting. loadRecords
 * and collectRecords map the page slots to hosts, and listeners are told after each reload that a
 * watch starts.
 */
package com.ibm.event.coordination

import java.nio.ByteBuffer

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.{ArrayBuffer, ListBuffer}

import org.apache.log4j.Logger

class DataCursor(owner: ClusterConfig, topic: String, partition: scala.Int, key: String, secondaryKey: String, tertiaryKey: String) extends Cursor {
  Tracker.track(this)
  private val logger: Logger = Logger.getLogger(getClass().getName())
  private var listeners: ListBuffer[Handler2] = new ListBuffer[Handler2]()
  private var handler: HostInfo = null
  private var result: Option[Int] = None
  private var pending: ListBuffer[WatchListener] = new ListBuffer[WatchListener]()
  private var pages: ArrayBuffer[Option[Int]] = new ArrayBuffer[Option[Int]](0)

  // Reload runs inside the constructor, so result, handler and pages are set before any caller
  // sees the cursor, and the store must already hold the keys read there.
  reload

  def getStore() = owner

  def getTopic() = topic

  def getPartition(): scala.Int = partition

  def getKey() = key

  def getLogger() = logger

  private def getListeners(): ListBuffer[Handler2] = listeners

  private def setListeners(value: ListBuffer[Handler2]) = listeners = value

  private def getHandler(): HostInfo = handler

  def setHandler(value: HostInfo) = handler = value

  def getResult(): Option[Int] = result

  private def setResult(value: Option[Int]) = result = value

  def getPending(): ListBuffer[WatchListener] = pending

  private def setPending(value: ListBuffer[WatchListener]) = pending = value

  def getPages(): ArrayBuffer[Option[Int]] = pages

  private def setPages(value: ArrayBuffer[Option[Int]]) = pages = value

  override def getPartitionIndex(): scala.Int = getPartition()

  override def loadRecords(): ArrayBuffer[com.ibm.event.coordination.HostInfo] = {
    val buffer = new ArrayBuffer[HostInfo]()

    // With no page slots, only the host from requireRecord is returned, and its exception
    // propagates. Otherwise each Some slot indexes the topic's host list and None slots are
    // skipped.
    if (getPages().size == 0) {
      buffer += requireRecord
    } else {
      val list = getStore().getHosts(getTopic())
      getPages().foreach((page: Option[Int]) => page match {
        case Some(x) => buffer += list.get(x.intValue)
        case None =>
      })
    }

    buffer
  }

  def reload() = {
    // Clearing pending first makes callbacks from earlier reloads ignore later events. The old
    // handler is unregistered before a new one is chosen, and the cast means any handler must also
    // be a CursorRegistry.
    getPending().clear
    if (getHandler() != null) {
      getHandler().asInstanceOf[com.ibm.event.coordination.CursorRegistry].unregister(this)
      setHandler(null)
    }
    subscribe(getKey())
    val bs = getStore().readBytes(getKey())
    setResult(Some(readIntAt(bs, getPartition())))
    val s = findMatch
    if (s != null) {
      getHandler().asInstanceOf[com.ibm.event.coordination.CursorRegistry].register(this)
      watch(s)
    }
    val s1 = getStore().readString(tertiaryKey)
    // A non-numeric value throws NumberFormatException. A value of zero or less keeps the previous
    // pages.
    if (s1.toInt > 0) {
      setPages(new ArrayBuffer[Option[Int]]())
      val bs1 = getStore().readBytes(secondaryKey)
      // Example: with a count of 3 and partition 2, slots 6 to 8 are read, which are bytes 24 to
      // 35 of the secondary value.
      val i = getPartition() * s1.toInt
      val i1 = i + s1.toInt - 1
      (i to i1).foreach((slot: scala.Int) => {
        getPages() += Some(readIntAt(bs1, slot))
      })
    }
  }

  def notifyListeners() = {
    if (getListeners() != null) getListeners().foreach((listener: Handler2) => listener.apply(this))
  }

  def subscribe(s: String) = {
    val ac1 = new ReloadTask(this)
    getPending() += ac1
    getStore().watchData(s, ac1)
  }

  def watch(s: String) = {
    if (getStore().exists(s)) {
      val ad1 = new RefreshTask(this)
      getPending() += ad1
      getStore().watchNode(s, ad1)
    }
  }

  /**
   * Returns the id of the first host, in store order, whose partition array has more entries than
   * this partition number, and makes that host the handler. Returns null and leaves the handler
   * untouched when no host qualifies.
   */
  def findMatch(): String = {
    val list = getStore().getHosts(getTopic())
    asScalaBuffer(list).foreach((host: com.ibm.event.coordination.HostInfo) => {
      if (host.getPartitions1().length > getPartition()) {
        setHandler(host)
        return host.getId()
      }
    })
    null
  }

  def readIntAt(bs: Array[Byte], i: scala.Int): scala.Int = {
    // reads the int stored in the 4-byte slot i
    val bytes: Array[Byte] = Array(bs(i * 4), bs(i * 4 + 1), bs(i * 4 + 2), bs(i * 4 + 3))
    // ByteBuffer reads big-endian by default, so the bytes 0, 0, 1, 2 give 258. Too short an array
    // throws ArrayIndexOutOfBoundsException.
    ByteBuffer.wrap(bytes).getInt
  }

  @throws(classOf[Exception])
  override def requireRecord(): com.ibm.event.coordination.HostInfo = {
    val list = getStore().getHosts(getTopic())
    asScalaBuffer(list).foreach((host: com.ibm.event.coordination.HostInfo) => {
      if (host.getPartitions1().length > getPartition()) return host
    })
    throw new Exception(new StringContext(DataCursor.DEFAULTS(1), DataCursor.DEFAULTS(0)).s(getPartition()))
  }

  /**
   * Option.get throws on None, but every reload sets Some, so after construction this returns the
   * stored int.
   */
  def getResultInt() = getResult().get

  @throws(classOf[Exception])
  override def collectRecords(): ArrayBuffer[HostInfo] = {
    val list = getStore().getHosts(getTopic())
    val buffer = new ArrayBuffer[HostInfo]()

    getPages().foreach((page: Option[Int]) => page match {
      case Some(x) => buffer += list.get(x.intValue)
      case None => buffer += list.get(getResultInt)
    })

    buffer
  }

  override def addListener(listener: Handler2): Unit = {
    getListeners() += listener
  }
}

object DataCursor {
  private val Mask: Array[scala.Int] = Array(60, 105, 109, 31, 81, 83, 13)
  private val DEFAULTS: Array[java.lang.String] = {
    val ss = new Array[java.lang.String](2)
    var i = 0
    val s = ""
    val length = s.length();
    var c = 25
    var i1 = -1
    var break = false
    while (!break) {
      i1 += 1
      val cs = s.substring(i1, i1 + c).toCharArray()
      var i3 = 0
      while (i3 < cs.length) {
        cs(i3) = (cs(i3) ^ (22 ^ Mask(i3 % 7))).toChar
        i3 += 1
      }
      ss(i) = (new java.lang.String(cs)).intern()
      i += 1
      i1 += c
      if (i1 < length) c = s.charAt(i1)
      else break = true
    }
    ss
  }
}
