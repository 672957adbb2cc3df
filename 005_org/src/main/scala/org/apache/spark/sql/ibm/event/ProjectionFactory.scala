/*
 * Function object that pairs an expression with named expressions as a NamedProjection, so the
 * constructor can be passed as a Function2.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression}

object ProjectionFactory
    extends ((Expression, Seq[NamedExpression]) => NamedProjection) with Serializable {

  override def apply(expression: Expression, namedExpressions: Seq[NamedExpression]): NamedProjection =
    new NamedProjection(expression, namedExpressions)

  /**
   * Returns the expression and namedExpressions in constructor order, or None for null.
   */
  def unapply(projection: NamedProjection): Option[(Expression, Seq[NamedExpression])] =
    if (projection eq null)
      None
    else
      Some((projection.expression, projection.namedExpressions))

  override def toString = ""
}
