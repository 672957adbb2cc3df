package com.ibm.event.oltp

import com.ibm.event.api.EventClient

/**
 * Trait for Connection pools
 */
trait ConnectionPool {
  /**
   * Retrieve the next available [[EventClient]] used to fetch events using OLTP operations
   *
   * @param hostname host name of eventual member connecting to
   * @param port     port number of eventual member connecting to
   * @return [[EventClient]] instances for performing OLTP operations
   */
  def getNextConnection(hostname: String, port: Int): EventClient

  /**
   * Retrieve the next available [[EventClient]] used to fetch events using OLTP operations
   * returning None immediately if no connection is available
   *
   * @param hostname host name of eventual member connecting to
   * @param port     port number of eventual member connecting to
   * @return [[EventClient]] instances if available
   */
  def tryGetNextConnection(hostname: String, port: Int): Option[EventClient]

  /**
   * Return a connection to the pool of available connections.
   *
   * Warning: When the connection is not returned to the pool it
   * is essentially lost for the connection pool. The caller has to ensure
   * that [[returnConnection(EventClient)]] is called for every connection
   * received.
   *
   * @param client [[EventClient]] instance to return to the pool
   */
  def returnConnection(client: EventClient): Unit

  /**
   *
   * Return number of total managed connections in connection pool
   * that have been or are given to caller.
   */
  def numTotalConnections: Int

  /**
   * Close all connections that have been created by this pool.
   *
   * WARNING: This call will close active connections that have not
   *          been returned with [[returnConnection(EventClient)]]
   */
  def closeAllConnections(): Unit
}
