/*
 * Serializable function that casts a named expression to Attribute; a named expression of any
 * other kind makes apply throw ClassCastException.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, NamedExpression}

@SerialVersionUID(0L)
final class AttributeCast extends scala.Serializable with scala.Function1[NamedExpression, Attribute] {
  final override def apply(expression: NamedExpression): Attribute =
    expression.asInstanceOf[Attribute]
}
