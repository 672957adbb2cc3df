package com.ibm.event.coordination

import scala.runtime.NonLocalReturnControl

final class MatchAndReturnFunction(owner: ConditionSet, returnKey: AnyRef) extends Serializable with
  (String => Unit) {
  outer =>

  override def apply(v1: String) = tryMatch(v1)

  @inline def tryMatch(entity: String): Unit = {
    // look up the entity's key in the index
    val key = owner.prefix + Delimiters.suffix + entity
    if (owner.index.matches(key)) {
      // found it: is the value what we expected?
      val value = owner.index.lookup(key)
      if (value == owner.expected.get.toString) {
        // add match
        owner.addMatch(MatchEntry(owner.index, entity, key))
        // hand the key back to the enclosing method
        throw new NonLocalReturnControl[String](returnKey, key)
      }
    }
  }
}
