/*
 * Serializable predicate telling whether a logical plan node is an Aggregate.
 */
package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan}

/**
 * Aggregate Plan
 */
final class AggregatePlanMatcher() extends Function[LogicalPlan, Boolean] with Serializable {
  def isAggregate(plan: LogicalPlan): Boolean = plan match {
    // Only the node passed in is matched, so a plan that holds an Aggregate among its children
    // still gives false.
    case Aggregate(_, _, _) => true
    case _ => false
  }

  override def apply(plan: LogicalPlan): Boolean = isAggregate(plan)
}
