/*
 * Wraps a Catalyst Literal with a Boolean flag as a ConditionalExpr, visible only inside the event
 * package.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

/**
 * As a case class, equality and pattern matching use both fields.
 */
private[event] case class LiteralCondition(literal: Literal, flag: Boolean)
  extends ConditionalExpr
