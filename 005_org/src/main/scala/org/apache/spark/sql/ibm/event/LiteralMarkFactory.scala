/*
 * Function object that wraps a literal and a flag as a LiteralMark; apply delegates to create.
 * unapply returns literalValue and isNullable, or None for null.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

object LiteralMarkFactory
    extends ((Literal, Boolean) => LiteralMark) with Serializable {

  def create(literal: Literal, flag: Boolean): LiteralMark =
    new LiteralMark(literal, flag)

  override def apply(literal: Literal, flag: Boolean): LiteralMark =
    create(literal, flag)

  def unapply(mark: LiteralMark): Option[(Literal, Boolean)] =
    if (mark eq null)
      None
    else
      Some((mark.literalValue, mark.isNullable))

  override def toString = ""
}
