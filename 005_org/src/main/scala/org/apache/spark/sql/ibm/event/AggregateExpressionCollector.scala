/*
 * Serializable function that walks a named expression's tree and gathers what the partial function
 * built by AggregateCollector2 yields, typed as aggregate expressions.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression

@SerialVersionUID(0L)
final class AggregateExpressionCollector extends scala.Serializable with scala.Function1[NamedExpression, Seq[AggregateExpression]] {
  final override def apply(expression: NamedExpression): Seq[AggregateExpression] =
    // collect visits this node and every descendant, keeping a result only where the partial
    // function is defined.
    expression.collect(new AggregateCollector2(this))
}
