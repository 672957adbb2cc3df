/*
 * Pools API connections per host and port: acquire reuses an idle connection from that endpoint's
 * queue or creates one, connects it if it is not open, and marks it active; release moves an
 * active connection back to its endpoint's idle queue. acquire, release and closeAll synchronize
 * on the pool, so these map and set updates happen one thread at a time.
 */
package com.ibm.event.oltp

import scala.collection.mutable

import com.ibm.event.api.{ApiConnection, ConnectionRequest}
import com.ibm.event.common.Logging

private[oltp] class ConnectionPool() extends Pool with Logging {

  /**
   * Holds the endpoint of every connection this pool created, idle or active; size counts its
   * entries, and release uses it to find the right idle queue.
   */
  private val connectionKeys = mutable.Map[ApiConnection, (String, Int)]()

  private val idleConnections = mutable.Map[(String, Int),
    mutable.Queue[ApiConnection]]()
  private val activeConnections = mutable.Set[ApiConnection]()

  private def getConnectionKeys: mutable.Map[ApiConnection, (String, Int)] =
    this.connectionKeys
  def getIdleConnections: mutable.Map[(String, Int),
    mutable.Queue[ApiConnection]] = this.idleConnections
  private def getActiveConnections: mutable.Set[ApiConnection] =
    this.activeConnections

  override def acquire(host: String, port: Int): ApiConnection = {
    synchronized {
      val connectionKey = (host, port)
      // The first request for an endpoint registers an empty queue, so release can later index
      // getIdleConnections by that key directly.
      val connections = getIdleConnections.getOrElse(connectionKey, {
        val newQueue = new mutable.Queue[ApiConnection]()
        getIdleConnections.put(connectionKey, newQueue)
        newQueue
      })

      val c = if (connections.nonEmpty) {
        try {
          connections.dequeue()
        } catch {
          case e: IllegalStateException => throw e
        }
      } else {
        // Only new connections are added here; a reused one already has its entry.
        val connectionRequest = new ConnectionRequest(host, port)
        val c = ApiConnection.create(connectionRequest)
        getConnectionKeys.put(c, connectionKey)
        c
      }

      // An idle connection may have been closed since it was queued; if connect fails it is closed
      // and the error rethrown, so it never enters the active set.
      if (!c.isOpen) {
        try {
          c.connect()
        } catch {
          case e: Throwable =>
            c.close()
            throw e
        }
      }

      getActiveConnections += c
      c
    }
  }

  override def tryAcquire(host: String, port: Int): Option[ApiConnection] = {
    // Never yields None; any failure in acquire propagates as an exception.
    Some(acquire(host, port))
  }

  override def release(c: ApiConnection): Unit = {
    synchronized {
      // Releasing a connection that is not active, such as a second release of the same one,
      // throws IllegalStateException.
      if (getActiveConnections contains c) {
        getActiveConnections -= c
        // Once closeAll has cleared the keys, a still-active connection finds no entry and is
        // dropped with a debug log rather than queued again.
        getConnectionKeys.get(c) match {
          case Some(key) => getIdleConnections(key).enqueue(c)
          case None => logDebug(s"Not releasing Connection $c to pool " +
            s"because it was probably closed by a failover event.")
        }
      } else throw new IllegalStateException("")
    }
  }

  override def size: Int = getConnectionKeys.size

  override def closeAll(): Unit = {
    synchronized {
      getConnectionKeys.foreach(_._1.close())
      getConnectionKeys.clear()
    }
  }

  override def toString: String =
    s"$size${getActiveConnections.size}" +
      getIdleConnections.map {
        case (k, queue) => s"$k -> ${queue.size}"
      }.mkString("\n")
}
