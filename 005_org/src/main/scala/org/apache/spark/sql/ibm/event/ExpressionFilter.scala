package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

/**
  * Internal utility class which determines if the input named expression
  * is supported
  */
@SerialVersionUID(0L)
private[event] final class ExpressionFilter(context: ExpressionContext)
    extends (NamedExpression => Boolean) {

  /** Determines whether or not the input [[NamedExpression]] is supported
    * by the converter of the context */
  @inline
  def isSupported(expression: NamedExpression): Boolean =
    context.converter.isSupported(expression)

  @inline
  override def apply(expression: NamedExpression): Boolean =
    isSupported(expression)
}
