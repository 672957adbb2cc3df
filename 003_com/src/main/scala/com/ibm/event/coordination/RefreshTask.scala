/*
 * Fires on a host node's watch: it reloads the cursor and notifies its listeners. If a newer
 * reload has removed it from the pending list, it only logs at debug level.
 */
package com.ibm.event.coordination

class RefreshTask(owner: DataCursor) extends WatchListener {
  private final val debugMessage: String = ""

  override def onWatchEvent(): Unit = {
    if (!owner.getPending().contains(this)) {
      owner.getLogger().debug(debugMessage)
      return
    }
    owner.reload
    owner.notifyListeners
  }
}
