/*
 * Function object that pairs a Literal with a Boolean flag into a LiteralBoolPair, with unapply
 * giving both parts back for pattern matching.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

import scala.runtime.AbstractFunction2

object LiteralBoolCompanion extends AbstractFunction2[Literal, Boolean, LiteralBoolPair] {

  // The display name is kept encoded and decoded once on initialization
  private val displayName: String = {
    val keys = Array(75, 4, 76, 9, 44, 27, 126)
    val chars = "".toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ (32 ^ keys(i % 7))).toChar
    new String(chars).intern()
  }

  override def toString: String = displayName

  def create(literal: Literal, flag: Boolean): LiteralBoolPair = new LiteralBoolPair(literal, flag)

  /**
   * apply routes through create, so both entry points build the pair the same way.
   */
  def apply(literal: Literal, flag: Boolean): LiteralBoolPair = create(literal, flag)

  /**
   * Null input returns None instead of throwing; otherwise the literal and flag are read from the
   * getters.
   */
  def unapply(pair: LiteralBoolPair): Option[(Literal, Boolean)] = {
    if (pair eq null) None
    else Some((pair.getLiteral, pair.getFlag))
  }
}
