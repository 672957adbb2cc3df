/*
 * Turns an aggregate's output expressions into SQL text, one call per expression, with the running
 * index deciding each expression's role. Positions below the grouping-expression count become
 * grouping keys and an expression-ID string when grouping is on, and go to the output when it is
 * off. Later positions add a projection to the grouping builder and their SQL to the output. The
 * caller owns all four builders, which are appended to in place, and must feed the expressions in
 * order.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.types.{DoubleType, LongType}

/** Build the result projection and the grouping keys (if any). */
final class AggregateSqlBuilder(owner: EventOwner, context: ConversionContext, aggregate: Aggregate,
                                groupingSqlBuilder: scala.collection.mutable.StringBuilder,
                                outputSqlBuilder: scala.collection.mutable.StringBuilder,
                                groupingKeySqlBuilder: scala.collection.mutable.StringBuilder,
                                groupingIdBuilder: scala.collection.mutable.StringBuilder,
                                var grouping: Boolean, var index: Int)
    extends Function1[NamedExpression, Unit] with Serializable {

  private val fragments = new Array[String](8)

  def constructAggregateSql(expression: NamedExpression): Unit = {
    if (index < aggregate.groupingExpressions.size) {
      if (grouping) {
        groupingKeySqlBuilder.append(owner.namedExpressionSql(expression, context))
        if (groupingIdBuilder.isEmpty) {
          groupingIdBuilder.append(fragments(4))
        }
        groupingIdBuilder.append("" + expression.exprId.id)
        // On the last grouping position the output is built once from both grouping builders, so
        // the output must still be empty at that point. For example, with two grouping expressions
        // and index starting at 0, this runs at index 1.
        if (index + 1 == aggregate.groupingExpressions.size) {
          assert(outputSqlBuilder.isEmpty)
          outputSqlBuilder.append(fragments(7) + groupingIdBuilder + fragments(0) +
                                  groupingKeySqlBuilder + fragments(5) + groupingIdBuilder + fragments(3))
        }
      }
      else {
        if (expression.dataType != LongType && expression.dataType != DoubleType) {
          outputSqlBuilder.append(fragments(1) + expression.exprId.id + fragments(6))
          outputSqlBuilder.append(owner.namedExpressionSql(expression, context) + "")
        } else {
          outputSqlBuilder.append(owner.namedExpressionSql(expression, context))
        }
      }
    }
    else {
      // This is reached first when the index equals the grouping count, so fragment 2 goes in
      // once, before any projection. With no grouping expressions, that happens on the very first
      // call.
      if (index == aggregate.groupingExpressions.size) {
        groupingSqlBuilder.append(fragments(2))
      }
      groupingSqlBuilder.append(owner.projectionSql(expression))
      outputSqlBuilder.append(owner.namedExpressionSql(expression, context))
    }
    index += 1
  }

  override def apply(expression: NamedExpression): Unit = {
    constructAggregateSql(expression)
  }
}
