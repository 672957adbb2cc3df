/*
 * Acts as ErrorRecord's companion. apply constructs a record from a name and a cause, both with
 * defaults, and unapply extracts that pair again. A null record gives None, so a pattern match on
 * it fails rather than throwing.
 */
package com.ibm.event.companions

import scala.runtime.AbstractFunction2

/** Companion object of ErrorRecord */
object ErrorRecordCompanion extends AbstractFunction2[String, Throwable, ErrorRecord] with Serializable {
  
  private val label = ""

  final override def toString : String = label

  def apply(name : String = "",
    cause : Throwable = null): ErrorRecord = {
    new ErrorRecord(name = name, cause = cause)
  }

  def unapply(record: ErrorRecord): Option[(String, Throwable)] = {
    if (record == null) {
      None
    } else {
      Some((record.name, record.cause))
    }
  }
}
