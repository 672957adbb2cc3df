/*
 * Keeps job map entries whose count differs from zero, so a count of -1 passes just as 3 does.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Keeps job records whose count is non-zero.
 */
private[sync] class HasPositiveFrequencyFilter(state: ListenerState)
  extends (((String, JobRecord)) => Boolean) {

  private def hasPositiveCount(entry: (String, JobRecord)): Boolean = entry match {
    case (hash, job) => job.count != 0
  }

  override def apply(entry: (String, JobRecord)): Boolean = hasPositiveCount(entry)

}
