/*
 * Abstraction over a cluster host: name, data path, activity, port and node id.
 */
package com.ibm.event.coordination

trait HostInfo {

  def setHostname(hostname: String): Unit

  def getHostname(): String

  def getDataPath(): String

  def isActive(): Boolean

  def getPort(): Int

  def getNodeId(): Int

}
