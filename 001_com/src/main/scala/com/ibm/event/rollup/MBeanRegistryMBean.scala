/*
 * Standard JMX management interface for name, count, size, state, interval, label, start, stop and
 * flush.
 */
package com.ibm.event.rollup

trait MBeanRegistryMBean {
  def getName(): String
  def getCount(): Long
  def setInterval(interval: Long): Unit
  def getSize(): Int
  @throws[InterruptedException]
  def start(): Unit
  def stop(): Unit
  @throws[InterruptedException]
  def flush(): Unit
  def getState(): String
  def setLabel(label: String): Unit
}
