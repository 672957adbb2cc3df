/*
 * Serializable function mapping any Catalyst Expression to the AttributeSet of the attributes it
 * references.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeSet, Expression}

@SerialVersionUID(0L)
private[event] final class ExpressionReferencesFunction extends ((Expression) => AttributeSet) with Serializable {

  def apply(expression: Expression): AttributeSet = expression.references
}
