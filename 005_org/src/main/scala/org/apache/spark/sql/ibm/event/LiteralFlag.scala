package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

/**
  * A [[LiteralFlag]] pairs a literal expression with a boolean flag.
  *
  * @param literal literal expression
  * @param flag flag carried along with the literal
  *
  */
private[event] case class LiteralFlag(literal: Literal, flag: Boolean) extends LiteralProvider {
  def literalValue: Literal = literal
  def isNullable: Boolean = flag
}
