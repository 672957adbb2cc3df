/*
 * Function object that pairs a Literal with a Boolean into a LiteralFlag and, through unapply,
 * splits one back into those two parts for pattern matching.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

import scala.runtime.AbstractFunction2

object LiteralFlagCompanion extends AbstractFunction2[Literal, Boolean, LiteralFlag] {

  // The display name is kept encoded and decoded once on initialization
  private val displayName: String = {
    val keys = Array(83, 37, 125, 79, 92, 110, 91)
    val chars = "".toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ (20 ^ keys(i % 7))).toChar
    new String(chars).intern()
  }

  override def toString: String = displayName

  def create(literal: Literal, flag: Boolean): LiteralFlag = new LiteralFlag(literal, flag)

  /**
   * apply simply forwards to create, keeping both construction paths identical.
   */
  def apply(literal: Literal, flag: Boolean): LiteralFlag = create(literal, flag)

  /**
   * A null LiteralFlag gives None rather than a NullPointerException.
   */
  def unapply(literalFlag: LiteralFlag): Option[(Literal, Boolean)] = {
    if (literalFlag eq null) None
    else Some((literalFlag.getLiteral, literalFlag.getFlag))
  }
}
