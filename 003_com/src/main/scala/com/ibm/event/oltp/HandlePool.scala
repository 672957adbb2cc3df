/*
 * Defines how event handles are pooled by table name and partition: acquire one, optionally
 * acquire one, return one, count them, and discard all.
 */
package com.ibm.event.oltp

import com.ibm.event.api.EventHandle

private[oltp] trait HandlePool {

  def acquire(tableName: String, partition: Int): EventHandle

  def tryAcquire(tableName: String, partition: Int): Option[EventHandle]

  def release(handle: EventHandle): Unit

  def size: Int

  def clear(): Unit
}
