/*
 * Wraps the relation's supportExpression check with capability c.d as a serializable predicate
 * over expressions. apply just delegates to a.
 */
package org.apache.spark.sql.a.a

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.d.c
import org.apache.spark.sql.d.b

final class k(
    owner: u,
    relation: b)
    extends ((Expression) => Boolean) with Serializable {

  def a(expression: Expression): Boolean =
    relation
      .supportExpression(expression, c.d)

  override def apply(expression: Expression): Boolean =
    a(expression)
}
