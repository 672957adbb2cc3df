/*
 * Serializable predicate that is true only when the expression node itself is a ScalaUDF or a
 * PythonUDF. Children are not inspected, so a UDF nested inside a larger expression does not
 * match.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._

@SerialVersionUID(0L)
private[event] final class UdfExpressionMatcher extends ((Expression) => Boolean) with Serializable {

  @inline
  def isUdf(expression: Expression): Boolean = expression.isInstanceOf[ScalaUDF] ||
    expression.isInstanceOf[PythonUDF]

  def apply(expression: Expression): Boolean = this.isUdf(expression)
}
