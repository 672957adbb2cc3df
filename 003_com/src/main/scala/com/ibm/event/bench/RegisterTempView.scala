/*
 * Loads the named event table as a temporary view of the same name, replacing any existing one.
 */
package com.ibm.event.bench

import org.apache.spark.sql.ibm.event.EventSession

class RegisterTempView(session: EventSession) extends ((String) => Unit) with Serializable {
  def registerTable(s: String): Unit = {
    session.loadEventTable(s).createOrReplaceTempView(s)
  }
  override def apply(s: String): Unit = registerTable(s)
}
