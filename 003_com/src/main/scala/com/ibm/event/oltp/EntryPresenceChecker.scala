/*
 * Checks that the cache holds a non-empty queue for one shard of a fixed namespace and entity, and
 * throws an EventException naming the shard id otherwise.
 */
package com.ibm.event.oltp

import com.ibm.event.EventException
import com.ibm.event.coordination.Cursor

@SerialVersionUID(0L)
private[oltp] final class EntryPresenceChecker(cache: EventCache,
                                               namespaceName: String, entityName: String)
    extends (Cursor => Unit) with Serializable {

  /** Throws if the cached queue for the cursor's key is missing or empty. */
  override def apply(x: Cursor): Unit = {
    val queue = cache.getCache.get(
      (namespaceName,
       entityName, x.getShardId))
    // A null result and an empty queue fail alike, so a shard with no hosts is an error.
    if (queue == null || queue.isEmpty) {
      throw new EventException(
        new StringContext(EntryPresenceChecker.errorPrefix, "").s(x.getShardId))
    }
  }
}

object EntryPresenceChecker {

  private val errorPrefix = ""
}
