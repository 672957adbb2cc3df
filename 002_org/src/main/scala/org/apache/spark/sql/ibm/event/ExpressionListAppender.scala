/*
 * Appends the expression at a given index as SQL, rendered by the context with the alias map, to
 * the query builder.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.runtime.AbstractFunction1

private[event] final class ExpressionListAppender(context: SchemaContext,
                                                  aliases: AttributeIdMap,
                                                  expressions: Seq[Expression],
                                                  query: StringBuilder)
    extends AbstractFunction1[Int, Any] {

  def appendExpression(i: Int): Any = {
    val expression = expressions(i)
    query.append(context.expressionToSql(expression, aliases))
    // Every item except the last gets a separator, so indices 0 to 2 of three expressions give
    // item, separator, item, separator, item.
    if (i < expressions.length - 1) query.append(ExpressionListAppender.separator) else ()
  }

  override def apply(v1: Int): Any = appendExpression(v1)
}

// Companion object of ExpressionListAppender
object ExpressionListAppender {
  private final val separator = ""
}
