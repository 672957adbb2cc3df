/*
 * A predicate that is true only the first time an expression ID is seen, recording that ID in the
 * caller's set. IDs already in the set count as seen, so filtering with it keeps first
 * occurrences.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{ExprId, NamedExpression}

/** Condition check for duplicate expression IDs. */
final class UniqueExprIdFilter(seenIds: scala.collection.mutable.HashSet[ExprId])
    extends Function1[NamedExpression, Boolean] with Serializable {

  def isFirstSeen(expression: NamedExpression): Boolean = {
    val id = expression.exprId
    if (!seenIds.contains(id)) {
      seenIds += id
      return true
    }
    false
  }

  override def apply(expression: NamedExpression): Boolean = {
    isFirstSeen(expression)
  }
}
