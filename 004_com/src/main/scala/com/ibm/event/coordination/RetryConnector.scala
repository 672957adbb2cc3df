/*
 * Serializable connector that calls RetryAttempt once for each index from zero up to the
 * configured retry count.
 */
package com.ibm.event.coordination

import com.ibm.event.common.ConfigurationReader

@SerialVersionUID(0L)
final class RetryConnector(val client: ConnectionClient, val argument: AnyRef) extends ((String) => Unit) with Serializable {

  /**
   * The range is inclusive, so a retry setting of 3 yields indices 0 to 3, four attempts in all.
   */
  def connectWithRetry(connectString: String) = (0 to ConfigurationReader.clientConnectionRetry).foreach(new RetryAttempt(this, connectString))

  def apply(connectString: String): Unit = connectWithRetry(connectString)

}
