/*
 * Keeps reusable event handles per table name and partition. acquire takes an idle handle for the
 * key or creates one, connects it if needed and marks it active; release moves an active handle
 * back to its key's idle queue. Three collections share this state under the object's lock: handle
 * to key, key to idle queue, and the active set. clear hands every known handle to a releaser and
 * forgets all keys.
 */
package com.ibm.event.oltp

import com.ibm.event.api.{EventHandle, TableRef}
import com.ibm.event.common.Logging

import scala.collection.mutable

private[oltp] class PooledHandlePool extends HandlePool with Logging {

  /**
   * Holds every handle created and not yet cleared, so size counts idle and active handles
   * together.
   */
  private val handleKeys = mutable.Map[EventHandle, (String, Int)]()

  private def getHandleKeys = handleKeys

  private val idleHandles = mutable.Map[(String, Int), mutable.Queue[EventHandle]]()

  private[oltp] def getIdleHandles = idleHandles

  private val activeHandles = mutable.Set[EventHandle]()

  private def getActiveHandles = activeHandles

  def acquire(tableName: String, partition: Int): EventHandle = synchronized {
    val queue = getIdleHandles.getOrElse((tableName, partition),
        new IdleQueueFactory(this, tableName, partition).apply())
    val handle = if (queue.nonEmpty) {
      queue.dequeue
    } else {
      val created = EventHandle.create(new TableRef(tableName, partition))
      getHandleKeys.put(created, (tableName, partition))
      created
    }
    // A failed connect closes the handle and rethrows, so the handle is never marked active.
    if (!handle.isConnected()) {
      try {
        handle.connect()
      } catch {
        case t: Throwable =>
          handle.close()
          throw t
      }
    }
    getActiveHandles += handle
    handle
  }

  /**
   * Never returns None: it either yields a handle or propagates acquire's exception.
   */
  def tryAcquire(tableName: String, partition: Int): Option[EventHandle] =
    Some(acquire(tableName, partition))

  /**
   * Releasing a handle that is not currently active throws IllegalStateException, which catches a
   * double release.
   */
  def release(handle: EventHandle): Unit = synchronized {
    if (getActiveHandles.contains(handle)) {
      getActiveHandles -= handle
      val option = getHandleKeys get handle
      if (option.isDefined) {
        getIdleHandles(option.get) enqueue handle
      } else {
        logDebug(new MissingHandleMessage(this, handle).apply())
      }
    } else {
      throw new IllegalStateException(PooledHandlePool.messages(0))
    }
  }

  def size: Int = getHandleKeys.size

  def clear(): Unit = synchronized {
    getHandleKeys foreach new ConnectionReleaser(this)
    getHandleKeys.clear()
  }

  /**
   * Reports the size and the active count, then one line per idle queue.
   */
  override def toString = new StringContext("", PooledHandlePool.messages(2), PooledHandlePool.messages(1)).s(size, getActiveHandles.size) + getIdleHandles.map(new QueueStatusFormatter).mkString("\n")
}

private[oltp] object PooledHandlePool {
  // Message texts are kept packed and masked; each piece after the first is preceded by its length
  private val messages: Array[String] = {
    val mask = Array(8, 98, 1, 6, 26, 101, 68)
    val decoded = new Array[String](3)
    var count = 0
    val packed = ""
    val key = 26
    var start = 0
    var length = 60
    var more = true
    while (more) {
      val chars = packed.substring(start, start + length).toCharArray
      for (k <- chars.indices) {
        chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
      }
      decoded(count) = new String(chars).intern
      count += 1
      start += length
      if (start < packed.length) {
        length = packed.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
    decoded
  }
}
