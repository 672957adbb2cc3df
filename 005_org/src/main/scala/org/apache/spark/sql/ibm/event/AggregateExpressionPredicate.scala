/*
 * Serializable predicate that reports whether an expression is an aggregate by delegating to
 * ExpressionPredicates.isAggregate, so apply and isAggregate always agree.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

@SerialVersionUID(0L)
final class AggregateExpressionPredicate extends scala.Serializable with scala.Function1[Expression, Boolean] {
  final def isAggregate(expression: Expression): Boolean =
    ExpressionPredicates.isAggregate(expression)

  final override def apply(expression: Expression): Boolean =
    isAggregate(expression)
}
