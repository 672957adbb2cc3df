/*
 * Serializable predicate on named expressions. matches and apply both forward to
 * ExpressionPredicates.matchesB, so either one works as a filter with the same result.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
private[event] final class NamedExpressionMatcherB extends ((NamedExpression) => Boolean) with Serializable {

  def matches(expression: NamedExpression): Boolean = ExpressionPredicates.matchesB(expression)

  def apply(expression: NamedExpression): Boolean = ExpressionPredicates.matchesB(expression)
}
