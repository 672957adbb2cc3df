/*
 * Serializable predicate over named expressions, such as aliases and attribute references, that
 * asks the PushdownSource whether it supports the whole expression under
 * PushdownOperation.aggregation; apply delegates to supports.
 */
package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.datasource.{PushdownOperation, PushdownSource}

/**
 * NamedExpression FILTER (Alias, AttributeReference, ...)
 */
final class NamedSupportFilterThree(source: PushdownSource) extends (NamedExpression => Boolean) with Serializable {
  def supports(expression: NamedExpression): Boolean = {
    source.supportExpression(expression, PushdownOperation.aggregation)
  }

  override def apply(expression: NamedExpression): Boolean = supports(expression)
}
