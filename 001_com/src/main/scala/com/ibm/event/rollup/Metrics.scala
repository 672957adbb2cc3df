/*
 * Exposes table-roll progress counters to JMX: construction registers the instance on the platform
 * MBean server, and the BeanProperty getters implement MetricsMBean. tableRollComplete counts a
 * success, adds its elapsed milliseconds, and moves currentTableRolled into lastTableRolled.
 */
package com.ibm.event.rollup

import java.lang.management.ManagementFactory
import javax.management.ObjectName

class Metrics extends MetricsMBean {
  // A second Metrics in one JVM throws here, because this ObjectName is already registered.
  ManagementFactory.getPlatformMBeanServer.registerMBean(this,
    new ObjectName("com.ibm.event.rollup:name=Metrics"))

  @scala.beans.BeanProperty var currentDatabaseAccessed = ""
  @scala.beans.BeanProperty var numberOfTablesRolled = 0
  @scala.beans.BeanProperty var numberOfTableRollFailures = 0
  @scala.beans.BeanProperty var elapsedTimeRollingTablesInMS: Long = 0
  @scala.beans.BeanProperty var lastTableRolled = ""
  @scala.beans.BeanProperty var currentTableRolled = ""
  def tableRollComplete(elapsedTime: Long): Unit = {
    numberOfTablesRolled += 1
    elapsedTimeRollingTablesInMS += elapsedTime
    lastTableRolled = currentTableRolled
    currentTableRolled = ""
  }
  def incrTableRolledFailure(): Unit = numberOfTableRollFailures += 1
}

trait MetricsMBean {
  def getCurrentDatabaseAccessed(): String
  def getNumberOfTablesRolled(): Int
  def getNumberOfTableRollFailures(): Int
  def getElapsedTimeRollingTablesInMS(): Long
  def getLastTableRolled(): String
  def getCurrentTableRolled(): String
}
