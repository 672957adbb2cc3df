/*
 * Fires on a data key's watch: while it is still pending it triggers a cursor reload and listener
 * notification. Otherwise it just logs at debug level.
 */
package com.ibm.event.coordination

class ReloadTask(owner: DataCursor) extends WatchListener {
  private val debugMessage: String = ""

  override def onWatchEvent(): Unit = {
    if (!owner.getPending().contains(this)) {
      owner.getLogger().debug(debugMessage)
      return
    }
    owner.reload
    owner.notifyListeners
  }
}
