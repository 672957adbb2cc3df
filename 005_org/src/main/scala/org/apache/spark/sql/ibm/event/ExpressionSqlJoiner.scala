package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

/** Append the SQL of the expression at an index, followed by a separator unless it is the last one. */
final class ExpressionSqlJoiner(owner: EventOwner, context: ConversionContext,
                                expressions: Seq[Expression], sqlBuilder: StringBuilder)
    extends Function1[Int, Any] with Serializable {

  private val separator = ""

  def joinExpressions(index: Int): Any = {
    val expression = expressions(index)
    sqlBuilder.append(owner.expressionSql(expression, context))
    if (index < expressions.length - 1) {
      sqlBuilder.append(separator)
    }
  }

  override def apply(index: Int): Any = {
    joinExpressions(index)
  }
}
