/*
 * Enumeration of two coordination modes, primary and secondary.
 */
package com.ibm.event.coordination

object CoordinationMode extends Enumeration {

  type CoordinationMode = Value
  val primaryValue, secondaryValue = Value
}
