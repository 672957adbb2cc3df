/*
 * Serializable predicate over Catalyst expressions. Both matches and apply delegate to
 * ExpressionPredicates.matches, so either one used as a filter gives identical results.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

@SerialVersionUID(0L)
private[event] final class ExpressionMatcher extends ((Expression) => Boolean) with Serializable {

  def matches(expression: Expression): Boolean = ExpressionPredicates.matches(expression)

  def apply(expression: Expression): Boolean = ExpressionPredicates.matches(expression)
}
