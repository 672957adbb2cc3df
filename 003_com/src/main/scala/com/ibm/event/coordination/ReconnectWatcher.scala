/*
 * ZooKeeper watcher that handles any event by tracing two messages through the client's logger,
 * the second formatted with the host, and then calling the listener.
 */
package com.ibm.event.coordination

import org.apache.log4j.Logger
import org.apache.zookeeper.WatchedEvent
import org.apache.zookeeper.Watcher

final class ReconnectWatcher(private val client: ClusterConfig,
                             private val host: String,
                             private val listener: WatchListener)
    extends Watcher {

  /**
   * Neither the event's type nor its state is checked, so each delivery triggers onWatchEvent.
   */
  override def process(event: WatchedEvent): Unit = {
    val logger: Logger = client.logger
    logger.trace(ReconnectWatcher.messages(1))
    client.logger.trace(ReconnectWatcher.messages(0).format(host))
    listener.onWatchEvent
  }

}

object ReconnectWatcher {
  private val messages = Array("", "")
}
