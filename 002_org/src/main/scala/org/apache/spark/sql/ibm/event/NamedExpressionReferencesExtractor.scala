/*
 * Serializable function returning the AttributeSet of attributes referenced by a NamedExpression,
 * read from its Catalyst references.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeSet, NamedExpression}

@SerialVersionUID(0L)
private[event] final class NamedExpressionReferencesExtractor
  extends ((NamedExpression) => AttributeSet) with Serializable {

  def apply(expression: NamedExpression): AttributeSet = expression.references
}
