/*
 * Walks a named expression tree with collect, using the shared AggregatePlanMatcher instance's
 * aggregateExtractor to turn matched nodes into pairs of aggregate expression and AggregateInfo,
 * in traversal order.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
private[event] final class AggregateTupleCollector
    extends Function1[NamedExpression, Seq[Tuple2[AggregateExpression, AggregateInfo]]]
    with Serializable {

  def apply(expr: NamedExpression): Seq[Tuple2[AggregateExpression, AggregateInfo]] = {
    expr.collect(AggregatePlanMatcher.instance.aggregateExtractor)
  }
}
