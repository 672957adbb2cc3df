/*
 * Lets pattern matches split a logical plan into a five-part aggregate tuple through unapply, and
 * exposes an expression-level partial function; both delegate to AggregateMatcher.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, NamedExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

private[event] object AggregatePlanExtractor {

  def unapply(
      plan: LogicalPlan
  ): Option[
    (
        Seq[Attribute],
        Seq[NamedExpression],
        Seq[Expression],
        Seq[NamedExpression],
        LogicalPlan
    )
  ] = AggregateMatcher.extractAggregate(plan)

  /**
   * As a PartialFunction, callers can test isDefinedAt or use collect before applying it.
   */
  def aggregateMatcher: PartialFunction[Expression, (AggregateExpression, NamedProjection)] =
    AggregateMatcher.aggregateRule
}
