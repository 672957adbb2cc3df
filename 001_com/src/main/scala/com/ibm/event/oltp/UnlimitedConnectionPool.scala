package com.ibm.event.oltp

import scala.collection.mutable

import com.ibm.event.api._
import com.ibm.event.common.Logging

/**
 * A very simple connection pool whose max size is not limited, but which
 * will pool any connections belonging to every daemon to which it connected
 * if they are returned to it.
 *
 * If all connections should be closed, the [[closeAllConnections]] method
 * may be called. This simple pool does not offer any shrinking strategies.
 *
 * Lending, returning and closing connections are synchronized on the pool.
 */
class UnlimitedConnectionPool extends ConnectionPool with Logging {

  /**
   * remember the daemons we are already connected to, maps to the daemon
   * we connected to so that we know the right queue to return connections to
   */
  private val establishedConnectionsToDaemon = mutable.Map[EventClient, (String, Int)]()

  /**
   * all connections in this queue should be usable ones because we only return
   * connections via [[returnConnection()]] that we obtained via [[getNextConnection()]]
   */
  private val availableConnections = mutable.Map[(String, Int), mutable.Queue[EventClient]]()

  private val inUseConnections = mutable.Set[EventClient]()

  override def getNextConnection(hostname: String, port: Int): EventClient = synchronized {
    val daemonConnections =
      // Creating and registering the queue here means every daemon in
      // establishedConnectionsToDaemon already has a queue, so returnConnection and
      // closeAllConnections can index availableConnections directly.
      availableConnections.getOrElse((hostname, port), {
        val q = mutable.Queue[EventClient]()
        availableConnections.put((hostname, port), q)
        q
      })

    val conn = if (daemonConnections.nonEmpty) {
      daemonConnections.dequeue
    } else {
      // no connections to this daemon available yet
      val c = EventClient.connect(new ServerAddress(hostname, port))
      establishedConnectionsToDaemon.put(c, (hostname, port))
      c
    }

    // in any case, if the connection (either re-used or newly established is
    // not active anymore) we need to re-connect it
    if (!conn.isConnActive()) {
      try {
        conn.connect()
      } catch {
        // On a failed reconnect the client is closed and never added to inUseConnections, so
        // returning it later throws.
        case e: Throwable =>
          // close failed connections
          establishedConnectionsToDaemon.remove(conn)
          conn.close()
          throw e
      }
    }

    // Only tracked clients can be returned.
    inUseConnections += conn
    conn
  }

  /**
   * This never yields None; connection failures propagate as exceptions.
   */
  override def tryGetNextConnection(hostname: String, port: Int): Option[EventClient] = {
    // with unlimited connections, this is equivalent to [[getNextConnection]]
    Some(getNextConnection(hostname, port))
  }

  override def returnConnection(client: EventClient): Unit = synchronized {
    if(inUseConnections.contains(client)) {
      inUseConnections -= client
      // After closeAllConnections a lent client stays in inUseConnections but leaves this map, so
      // it is dropped here instead of re-queued.
      val daemon = establishedConnectionsToDaemon.get(client)
      if (daemon.isDefined) {
        availableConnections(daemon.get).enqueue(client)
      } else {
        logDebug(s"returning client $client: we don't have this connection anymore, it was already closed.")
      }
    } else {
      throw new IllegalStateException(
        "unable to return a connection that is not owned by this pool")
    }
  }

  /**
   * Counts idle and lent connections alike, but not those removed by closeAllConnections.
   */
  override def numTotalConnections: Int = synchronized { establishedConnectionsToDaemon.size }

  override def closeAllConnections(): Unit = synchronized {
    // Connections currently lent out are closed too; dequeueFirst simply finds nothing for them.
    establishedConnectionsToDaemon.foreach { case (conn, daemon) =>
      // remove this connection from the pool of idle connections and close it.
      // note there is an edge case possible: a client is using this connection
      // right now, then it should fail -- intended behavior
      availableConnections(daemon).dequeueFirst(_ == conn)
      conn.close()
    }
    establishedConnectionsToDaemon.clear()
  }

  override def toString(): String = synchronized {
    s"$numTotalConnections connections in pool, ${inUseConnections.size} are " +
      s"currently in use\n" +
      availableConnections.map(e => s"\t${e._1} has ${e._2.size} connections")
        .mkString("\n")
  }
}
