/*
 * Appends each expression's SQL to the shared builder with no separator, skipping
 * AttributeReference instances only when ignoreAttributes is set.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Expression}

/** Append the SQL of an expression, skipping attribute references when requested. */
final class NonReferenceExpressionAppender(owner: EventOwner, sqlBuilder: scala.collection.mutable.StringBuilder,
                                           ignoreAttributes: Boolean, context: ConversionContext)
    extends Function1[Expression, Any] with Serializable {

  def appendWithFilter(expression: Expression): Any = {
    // Other attribute kinds and all non-attribute expressions are still written.
    if (ignoreAttributes && expression.isInstanceOf[AttributeReference]) {
    }
    else {
      sqlBuilder.append(owner.expressionSql(expression, context))
    }
  }

  override def apply(expression: Expression): Any = {
    appendWithFilter(expression)
  }
}
