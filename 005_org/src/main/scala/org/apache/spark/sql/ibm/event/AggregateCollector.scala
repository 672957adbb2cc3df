package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression

/**
  * Internal utility class used to find all [[AggregateExpression]] instances
  * contained in a [[NamedExpression]]
  *
  * For each named expression, collects the pairs produced by the aggregate
  * rule of [[AggregateMatcher]].
  */
@SerialVersionUID(0L)
private[event] final class AggregateCollector
    extends (NamedExpression => Seq[(AggregateExpression, NamedProjection)]) {

  /** Returns a sequence of (aggregate, projection) for every match found
    * in the input expression */
  @inline
  override def apply(expression: NamedExpression):
      Seq[(AggregateExpression, NamedProjection)] =
    expression.collect(AggregateMatcher.aggregateRule)
}
