package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Push down the operator that data source supported.
 */
object PushdownRule extends Rule[LogicalPlan] with PredicateHelper {

  def apply(plan: LogicalPlan): LogicalPlan =
    plan transformUp new PushdownTransform
}
