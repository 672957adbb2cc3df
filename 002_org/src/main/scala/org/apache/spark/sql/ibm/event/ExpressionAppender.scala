/*
 * Appends each expression's SQL, rendered by the context with the alias map, to the shared
 * builder.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Expression}

import scala.runtime.AbstractFunction1

private[event] final class ExpressionAppender(context: SchemaContext,
                                              headless: StringBuilder,
                                              skipAttributes: Boolean,
                                              aliases: AttributeIdMap)
    extends AbstractFunction1[Expression, Any] {

  override def apply(expression: Expression): Any =
    // With skipAttributes set, bare attribute references add nothing.
    if (skipAttributes && expression.isInstanceOf[AttributeReference]) () else headless.append(context.expressionToSql(expression, aliases))
}
