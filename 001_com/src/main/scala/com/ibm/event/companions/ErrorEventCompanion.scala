/*
 * Acts as ErrorEvent's companion. apply constructs an event from a name and a cause, both with
 * defaults, and unapply extracts that pair again. A null event gives None, so a pattern match on
 * it fails rather than throwing.
 */
package com.ibm.event.companions

import scala.runtime.AbstractFunction2

/** Companion object of ErrorEvent */
object ErrorEventCompanion extends AbstractFunction2[String, Throwable, ErrorEvent] with Serializable {
  
  private val label = ""

  final override def toString : String = label

  def apply(name : String = "",
    cause : Throwable = null): ErrorEvent = {
    new ErrorEvent(name = name, cause = cause)
  }

  def unapply(event: ErrorEvent): Option[(String, Throwable)] = {
    if (event == null) {
      None
    } else {
      Some((event.name, event.cause))
    }
  }
}
