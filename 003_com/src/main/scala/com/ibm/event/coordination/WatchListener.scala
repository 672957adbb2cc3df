/*
 * Callback that the disconnect and reconnect watchers invoke after each ZooKeeper event.
 */
package com.ibm.event.coordination

trait WatchListener {

  def onWatchEvent: Unit

}
