/*
 * Reads the job group id from a job start's properties and, if present, hands it to a
 * GroupJobHandler that tags the matching job records.
 */
package org.apache.spark.sql.hive.catalog.sync

import java.util.Properties

import org.apache.spark.SparkContext._
import org.apache.spark.scheduler.SparkListenerJobStart

/**
 * Handles [[SparkListenerJobStart]] properties.
 */
private[sync] class JobGroupPropertyHandler(val state: ListenerState, val jobStart: SparkListenerJobStart)
  extends (Properties => Unit) {

  private def handleProperties(properties: Properties): Unit = {
    // Option turns a missing property into None, so nothing runs for a job without a group.
    Option(properties.getProperty(SPARK_JOB_GROUP_ID)) foreach (new GroupJobHandler(this))
  }

  override def apply(properties: Properties): Unit = handleProperties(properties)

}
