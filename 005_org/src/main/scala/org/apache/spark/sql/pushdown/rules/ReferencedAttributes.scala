/*
 * Serializable function that maps a named expression to the set of attributes it references.
 */
package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions.{AttributeSet, NamedExpression}

/**
 * Get the references in NamedExpression
 */
final class ReferencedAttributes() extends (NamedExpression => AttributeSet) with Serializable {
  def apply(expression: NamedExpression): AttributeSet = expression.references
}
