/*
 * Serializable predicate for named expressions that defers to ExpressionPredicates.isAggregate,
 * letting the same aggregate test be passed where a Function1 over NamedExpression is required.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
final class AggregateNamedExpressionPredicate extends scala.Serializable with scala.Function1[NamedExpression, Boolean] {
  final def isAggregateNamed(expression: NamedExpression): Boolean =
    ExpressionPredicates.isAggregate(expression)

  final override def apply(expression: NamedExpression): Boolean =
    isAggregateNamed(expression)
}
