/*
 * Serializable function that returns the set of attributes a named expression refers to, taken
 * from its references.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeSet, NamedExpression}

@SerialVersionUID(0L)
final class ExpressionReferences extends scala.Serializable with scala.Function1[NamedExpression, AttributeSet] {
  final override def apply(expression: NamedExpression): AttributeSet =
    expression.references
}
