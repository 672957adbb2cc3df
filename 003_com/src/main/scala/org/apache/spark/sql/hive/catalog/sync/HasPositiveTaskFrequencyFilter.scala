/*
 * Keeps task map entries whose count differs from zero, so a count of -1 passes just as 3 does.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Keeps task records whose count is non-zero.
 */
private[sync] class HasPositiveTaskFrequencyFilter(state: ListenerState)
  extends (((String, TaskRecord)) => Boolean) {

  private def hasPositiveCount(entry: (String, TaskRecord)): Boolean = entry match {
    case (hash, task) => task.count != 0
  }

  override def apply(entry: (String, TaskRecord)): Boolean = hasPositiveCount(entry)

}
