/*
 * Serializable predicate that asks the PushdownSource whether a sort key is supported under
 * PushdownOperation.ordering.
 */
package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions.SortOrder
import org.apache.spark.sql.datasource.{PushdownOperation, PushdownSource}

/**
 * SortOrder FILTER SortOrder
 */
final class SortOrderSupportFilter(source: PushdownSource) extends (SortOrder => Boolean) with Serializable {
  def supports(order: SortOrder): Boolean = {
    // Only order.child is checked, so sort direction and null ordering never reach the source.
    source.supportExpression(order.child, PushdownOperation.ordering)
  }
  override def apply(order: SortOrder): Boolean = supports(order)
}
