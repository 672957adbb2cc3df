package com.ibm.event.oltp

import scala.collection.mutable

import com.google.common.cache.CacheLoader

import com.ibm.event.coordination.HostInfo

private[oltp] final class QueueCacheLoader(owner: EventCache)
    extends CacheLoader[(String, String, Int),
                         mutable.Queue[HostInfo]] {

  /**
    * note: this function gets called whenever a key is not found in the cache.
    * if we return null here, guava will throw an exception, as it is not allowed
    * to return null / store null values for a key.
    */
  override def load(key: (String, String, Int)): mutable.Queue[HostInfo] =
    owner.loadQueue(key)
}
