/*
 * Gathers aggregate expressions from a named expression's tree. Catalyst's collect walks every
 * node and keeps what the AggregateCollectFunction matches, and that function is handed this
 * collector itself.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
private[event] final class AggregateExpressionCollector
    extends Function1[NamedExpression, Seq[AggregateExpression]] with Serializable {

  def apply(expr: NamedExpression): Seq[AggregateExpression] = {
    expr.collect(new AggregateCollectFunction(this))
  }
}
