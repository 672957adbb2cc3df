/*
 * Callback that unregisters the owner's object name from the owner's MBean server.
 */
package com.ibm.event.rollup

final class MBeanUnregisterer(owner: MBeanRegistry) extends Serializable with (() => Unit) {
  override def apply(): Unit = owner.mbeanServer.unregisterMBean(owner.objectName)
}
