/*
 * Serializable function mapping a Catalyst Expression to its referenced AttributeSet, taken
 * directly from the expression's references.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeSet, Expression}

@SerialVersionUID(0L)
private[event] final class ExpressionReferencesMapper extends ((Expression) => AttributeSet) with Serializable {

  def apply(expression: Expression): AttributeSet =  expression.references
}
