/*
 * Makes one connection attempt for a retry loop. It opens a ZooKeeper connection to the address
 * and passes the owner's owner a new session over it. When client endpoints are enabled, it also
 * starts that owner, logs a debug message and visits every configured server. Success leaves
 * through a non-local return that carries the config. Any Exception is logged as a warning and
 * followed by a pause.
 */
package com.ibm.event.coordination

import scala.runtime.NonLocalReturnControl

import com.ibm.event.common.ConfigurationReader

final class ClientConnector(private val owner: ClusterManager, val address: String)
    extends (Int => Unit) {

  def getOwner = owner

  override def apply(i: Int): Unit = {
    val w1 = new ZkConnection(address, false)
    try {
      getOwner.getOwner.connect(new ClusterSession(w1))
      // When the setting is absent, the fallback object's apply decides.
      if (ConfigurationReader.useClientEndpoints
            .getOrElse(new ClientEndpointFallback(this)())) {
        getOwner.getOwner.start
        getOwner.getOwner.logDebug(new DebugMessageSupplier(this)())
        getOwner.getOwner.config.servers.foreach(new NodeVisitor(this))
      }
      // hands the connected configuration back to the enclosing retry loop
      throw new NonLocalReturnControl(getOwner.returnKey, getOwner.getOwner.config)
    } catch {
      // NonLocalReturnControl is a ControlThrowable, not an Exception, so this case does not catch
      // the successful return thrown above.
      case e: Exception =>
        getOwner.getOwner.logWarning(new WarningMessageSupplier(this, e)())
        // Waits one second before the enclosing loop tries again.
        Thread.sleep(1000.toLong)
    }
  }
}
