/*
 * Serializable predicate that asks the wrapped PushdownSource whether it supports an expression
 * under PushdownOperation.grouping; apply forwards to supports, so both give the same answer.
 */
package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.datasource.{PushdownOperation, PushdownSource}

/**
 * Expression FILTER(Expression Type)
 */
final class ExpressionSupportFilterFive(source: PushdownSource) extends (Expression => Boolean) with Serializable {
  def supports(expression: Expression): Boolean = {
    source.supportExpression(expression, PushdownOperation.grouping)
  }

  override def apply(expression: Expression): Boolean = supports(expression)
}
