/*
 * Predicate over job map entries that keeps those whose record groupId equals the given one; the
 * check uses ==, so two nulls match.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Matches job records by job group Id.
 */
private[sync] class GroupIdEntryFilter(handler: GroupJobHandler, groupId: String)
  extends (((String, JobRecord)) => Boolean) {

  private def matchesGroup(entry: (String, JobRecord)): Boolean = entry match {
    case (hash, job) => job.groupId == groupId
  }

  override def apply(entry: (String, JobRecord)): Boolean = matchesGroup(entry)

}
