/*
 * Appends the starting job's id, as a string, to each matched record's jobIds, then sets the group
 * id on it through updateGroupId.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Tags job records with a job Id.
 */
private[sync] class JobIdTagger(handler: GroupJobHandler, groupId: String)
  extends (((String, JobRecord)) => Unit) {

  private def tagJobId(entry: (String, JobRecord)): Unit = entry match {
    case (hash, job) => {
      job.jobIds += handler.propertyHandler.jobStart.jobId.toString
      job.updateGroupId(groupId)
    }
  }

  override def apply(entry: (String, JobRecord)): Unit = tagJobId(entry)

}
