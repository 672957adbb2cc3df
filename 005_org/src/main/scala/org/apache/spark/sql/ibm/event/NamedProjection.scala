/*
 * Pairs an expression with named expressions; the aggregate rule returns it together with an
 * AggregateExpression.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression}

private[event] case class NamedProjection(expression: Expression,
                                  namedExpressions: Seq[NamedExpression])
