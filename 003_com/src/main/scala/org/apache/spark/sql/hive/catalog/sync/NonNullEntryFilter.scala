/*
 * Predicate over job map entries; the tuple pattern matches any non-null tuple, so only a null
 * entry reaches the false case.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Filters out null entries.
 */
private[sync] class NonNullEntryFilter(handler: GroupJobHandler) extends (((String, JobRecord)) => Boolean) {

  private def isNonNull(entry: (String, JobRecord)): Boolean = entry match {
    case (hash, job) => true
    case _ => false
  }

  override def apply(entry: (String, JobRecord)): Boolean = isNonNull(entry)

}
