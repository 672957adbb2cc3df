/*
 * Function object that pairs a literal with a flag into a LiteralFlag. create and apply build the
 * same object, and unapply returns literalValue and isNullable.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

object LiteralFlagFactory
    extends ((Literal, Boolean) => LiteralFlag) with Serializable {

  def create(literal: Literal, flag: Boolean): LiteralFlag =
    new LiteralFlag(literal, flag)

  override def apply(literal: Literal, flag: Boolean): LiteralFlag =
    create(literal, flag)

  /**
   * A null argument yields None, so a match falls through without throwing.
   */
  def unapply(literalFlag: LiteralFlag): Option[(Literal, Boolean)] =
    if (literalFlag eq null)
      None
    else
      Some((literalFlag.literalValue, literalFlag.isNullable))

  override def toString = ""
}
