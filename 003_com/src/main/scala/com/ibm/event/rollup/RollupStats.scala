/*
 * Tracks rollup metrics and registers itself with the platform MBean server as soon as it is
 * constructed, so the @BeanProperty getters fulfil RollupStatsMBean and can be read over JMX.
 */
package com.ibm.event.rollup

import scala.beans.BeanProperty
import java.lang.management.ManagementFactory

import javax.management.ObjectName

/*
 * This class maintains metrics for rollups.
 */

class RollupStats extends RollupStatsMBean {
  import RollupStats._

  // Register mbean on creation
  ManagementFactory.getPlatformMBeanServer.registerMBean(this, new ObjectName(objectName))

  @BeanProperty
  var currentDatabaseAccessed: String = ""
  @BeanProperty
  var numberOfTablesRolled: Int = 0
  @BeanProperty
  var numberOfTableRollFailures: Int = 0
  @BeanProperty
  var elapsedTimeRollingTablesInMS: Long = 0
  @BeanProperty
  var lastTableRolled: String = ""
  @BeanProperty
  var currentTableRolled: String = ""

  /**
   * Call once per finished table with its elapsed milliseconds; it copies currentTableRolled into
   * lastTableRolled and then clears it.
   */
  def tableRollComplete(l: Long) = {
    numberOfTablesRolled += 1
    elapsedTimeRollingTablesInMS += l
    lastTableRolled = currentTableRolled
    currentTableRolled = ""
  }

  def incrTableRolledFailure() = numberOfTableRollFailures += 1

}

object RollupStats {
  private final val objectName = ""
}
