/*
 * Serializable function that casts a NamedExpression to Attribute without checking, so any other
 * kind of named expression throws ClassCastException.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, NamedExpression}

@SerialVersionUID(0L)
private[event] final class NamedAttributeCaster extends ((NamedExpression) => Attribute) with Serializable {

  def apply(expression: NamedExpression): Attribute = expression.asInstanceOf[Attribute]
}
