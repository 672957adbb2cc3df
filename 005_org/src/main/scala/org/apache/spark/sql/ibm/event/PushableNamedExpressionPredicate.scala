/*
 * Serializable predicate that asks ExpressionPredicates.isPushable whether a named expression
 * qualifies; apply and isPushable give the same answer for the same input.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
final class PushableNamedExpressionPredicate extends scala.Serializable with scala.Function1[NamedExpression, Boolean] {
  final def isPushable(expression: NamedExpression): Boolean =
    ExpressionPredicates.isPushable(expression)

  final override def apply(expression: NamedExpression): Boolean =
    isPushable(expression)
}
