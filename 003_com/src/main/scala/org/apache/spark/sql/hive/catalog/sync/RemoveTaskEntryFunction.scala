/*
 * Removes an entry's key from the shared tasks map, returning the removed record, or None if it is
 * already gone.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Removes task records.
 */
private[sync] class RemoveTaskEntryFunction(state: ListenerState)
  extends (((String, TaskRecord)) => Option[TaskRecord]) {

  override def apply(entry: (String, TaskRecord)): Option[TaskRecord] = entry match {
    case (hash, task) => state.tasks.remove(hash)
  }

}
