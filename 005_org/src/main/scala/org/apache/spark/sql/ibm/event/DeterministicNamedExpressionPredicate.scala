/*
 * Serializable predicate that tests a named expression with ExpressionPredicates.isDeterministic;
 * apply and isDeterministic return the same answer for the same input.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
final class DeterministicNamedExpressionPredicate extends scala.Serializable with scala.Function1[NamedExpression, Boolean] {
  final def isDeterministic(expression: NamedExpression): Boolean =
    ExpressionPredicates.isDeterministic(expression)

  final override def apply(expression: NamedExpression): Boolean =
    isDeterministic(expression)
}
