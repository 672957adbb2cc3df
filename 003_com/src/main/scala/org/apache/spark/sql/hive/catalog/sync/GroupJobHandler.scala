/*
 * Tags every job record in the shared state whose group matches the given id with the current job
 * start's id, chaining two filters and a tagger.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Accepts Spark job group id values.
 */
private[sync] class GroupJobHandler(val propertyHandler: JobGroupPropertyHandler) extends (String => Unit) {

  private def handleGroup(groupId: String): Unit = {
    propertyHandler.state.jobs
      .withFilter(new NonNullEntryFilter(this))
      .withFilter(new GroupIdEntryFilter(this, groupId))
      .foreach(new JobIdTagger(this, groupId))
  }

  override def apply(groupId: String): Unit = handleGroup(groupId)
}
