/*
 * Wraps the relation's supportExpression check with capability c.e as a serializable predicate
 * over named expressions. apply just delegates to a.
 */
package org.apache.spark.sql.a.a

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.d.c
import org.apache.spark.sql.d.b

final class r(
    owner: u,
    relation: b)
    extends ((NamedExpression) => Boolean) with Serializable {

  def a(expression: NamedExpression): Boolean =
    relation
      .supportExpression(expression, c.e)

  override def apply(expression: NamedExpression): Boolean =
    a(expression)
}
