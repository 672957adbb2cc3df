/*
 * Serializable supplier that returns the expression fixed at construction, the same instance on
 * each call.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

@SerialVersionUID(0L)
final class ExpressionGetter(expression: Expression) extends scala.Serializable with scala.Function0[Expression] {
  final override def apply(): Expression =
    expression
}
