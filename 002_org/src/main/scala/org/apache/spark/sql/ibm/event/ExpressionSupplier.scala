/*
 * Wraps one expression in a no-argument function that returns it on every call.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.runtime.AbstractFunction0

private[event] final class ExpressionSupplier(expression: Expression) extends AbstractFunction0[Expression] {
  override def apply(): Expression = expression
}
