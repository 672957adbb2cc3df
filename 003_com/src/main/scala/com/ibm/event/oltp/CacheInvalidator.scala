/*
 * Removes the cached entry for one shard of a fixed namespace and entity, keyed by both names and
 * the cursor's shard id, so a later lookup does not see the old value.
 */
package com.ibm.event.oltp

import com.ibm.event.coordination.Cursor

@SerialVersionUID(0L)
private[oltp] final class CacheInvalidator(cache: EventCache,
                                           namespaceName: String, entityName: String)
    extends (Cursor => Unit) with Serializable {

  override def apply(x: Cursor): Unit =
    cache.getCache.invalidate((namespaceName,
                               entityName, x.getShardId))
}
