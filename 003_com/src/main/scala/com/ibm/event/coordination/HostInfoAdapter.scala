/*
 * Adapts a HostRecord to HostInfo by forwarding every call to the wrapped record, so setHostname
 * changes that record and getDataPath reads its getDpath.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.HostRecord

class HostInfoAdapter(private val node: HostRecord) extends HostInfo {

  def getNode: HostRecord = node

  override def setHostname(hostname: String): Unit = getNode.setHostname(hostname)

  override def getHostname(): String = getNode.getHostname

  override def getDataPath(): String = getNode.getDpath

  override def isActive(): Boolean = getNode.getIsActive

  override def getPort(): Int = getNode.getPort

  override def getNodeId(): Int = getNode.getNodeID

}
