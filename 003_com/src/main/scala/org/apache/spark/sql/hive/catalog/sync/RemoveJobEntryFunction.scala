/*
 * Removes an entry's key from the shared jobs map, returning the removed record, or None if it is
 * already gone.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Removes job records.
 */
private[sync] class RemoveJobEntryFunction(state: ListenerState)
  extends (((String, JobRecord)) => Option[JobRecord]) {

  override def apply(entry: (String, JobRecord)): Option[JobRecord] = entry match {
    case (hash, job) => state.jobs.remove(hash)
  }

}
