package com.ibm.event.rollup

final class MBeanUnregisterer(owner: MBeanRegistry) extends Serializable with (() => Unit) {
  override def apply(): Unit = owner.server.unregisterMBean(owner.objectName)
}
