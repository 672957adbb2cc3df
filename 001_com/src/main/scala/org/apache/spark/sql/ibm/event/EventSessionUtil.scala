package org.apache.spark.sql.ibm.event

import com.ibm.event.coordination.Manager

object EventSessionUtil {

  /** The engine's current catalog schema version. */
  def getSchemaVersion: Long = new Manager().getCoordinator().getSchemaVersion()
}
