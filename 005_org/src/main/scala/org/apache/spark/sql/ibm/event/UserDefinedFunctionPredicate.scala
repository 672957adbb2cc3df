/*
 * Serializable predicate that is true only when the expression node itself is a ScalaUDF or a
 * PythonUDF; its children are not examined.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, PythonUDF, ScalaUDF}

@SerialVersionUID(0L)
final class UserDefinedFunctionPredicate extends scala.Serializable with scala.Function1[Expression, Boolean] {
  final def isUserDefinedFunction(expression: Expression): Boolean =
    expression.isInstanceOf[ScalaUDF] || expression.isInstanceOf[PythonUDF]

  final override def apply(expression: Expression): Boolean =
    isUserDefinedFunction(expression)
}
