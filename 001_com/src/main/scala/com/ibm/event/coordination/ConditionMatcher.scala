/*
 * Serializable callback that builds an index key from the owner's prefix, a delimiter and an
 * entity, then records a match and sets the shared flag when the indexed value equals the expected
 * number.
 */
package com.ibm.event.coordination

import scala.runtime.BooleanRef

final class ConditionMatcher(owner: ConditionContext, matched: BooleanRef, expected: Option[Int])
    extends Serializable with (String => Unit) {
 outer =>

  override def apply(entity: String): Unit = check(entity)

  def check(entity: String) = {
    val key = owner.state.prefix + Delimiters.suffix + entity
    if (owner.state.index.matches(key)) {
      val value = owner.state.index.lookup(key)
      // expected.get throws on None, but only after a key matches; Some(5) is compared with "5".
      if (value == expected.get.toString) {
        ConditionMatcher.this.owner.matches.elem += MatchEntry(owner.state.index, entity, key)
        matched.elem = true
      }
    }
  }
}
