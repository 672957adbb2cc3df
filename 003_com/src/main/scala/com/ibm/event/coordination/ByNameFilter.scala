/*
 * Predicate accepting records whose getName equals the target name; Scala == compares strings by
 * value and tolerates null.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.NamedRecord

final class ByNameFilter(private val targetName: String) extends (NamedRecord => Boolean) {

  def matches(b: NamedRecord): Boolean = b.getName == targetName

  override def apply(b: NamedRecord): Boolean = matches(b)

}
