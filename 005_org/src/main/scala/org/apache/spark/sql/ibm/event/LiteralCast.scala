/*
 * Serializable function that casts an expression to Literal, throwing ClassCastException for any
 * other expression kind.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, Literal}

@SerialVersionUID(0L)
final class LiteralCast extends scala.Serializable with scala.Function1[Expression, Literal] {
  final override def apply(expression: Expression): Literal =
    expression.asInstanceOf[Literal]
}
