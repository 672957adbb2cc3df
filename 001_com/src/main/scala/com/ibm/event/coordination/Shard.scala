package com.ibm.event.coordination

import scala.collection.mutable.ArrayBuffer

/**
 * A shard with a leader daemon and optional replica daemons.
 */

trait Shard {

  def getShardId(): Int

  def getDaemons(): ArrayBuffer[Daemon]

  /**
   * The default returns null rather than throwing, so callers must check for null.
   */
  @throws(classOf[Exception])
  def getLeader(): Daemon = {
    // No leader by default
    null
  }

  /**
   * The default is an empty buffer, meaning no replicas.
   */
  @throws(classOf[Exception])
  def getReplicas(): ArrayBuffer[Daemon] = {
    // Default no replica
    new ArrayBuffer[Daemon](0)
  }

  def registerCallback(changeListener: ChangeListener): Unit
}
