/*
 * Searches child names under a prefix for one whose looked-up value equals the expected string,
 * and ends the enclosing search with Some of the first matching name.
 */
package com.ibm.event.coordination

import scala.runtime.NonLocalReturnControl

final class MatchFinder(private val client: ClusterConfig,
                        private val prefix: String,
                        private val expected: String,
                        private val returnKey: AnyRef)
    extends (String => Unit) {

  /**
   * A name that does not match returns normally, so the iteration moves on to the next name.
   */
  def checkMatch(s: String): Unit = {
    val s1 = client.lookup(prefix + Constants.emptyString + s)
    // ends the enclosing search with the matching entry
    if (s1 == expected) { throw new NonLocalReturnControl(returnKey, Some(s)) }
  }

  override def apply(s: String): Unit = checkMatch(s)

}
