package org.apache.spark.sql.sources

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The part of a query an expression is pushed in as: a condition, a projection, an aggregate
 * function, a grouping, an ordering or a limit.
 */
object ExpressionContext extends Enumeration {
  type ExpressionContext = Value
  val CONDITION, PROJECTION, AGGREGATE, GROUPING, ORDERING, LIMIT = Value
}

/**
 * A relation that runs the operators over it which it supports itself: the pushdown rule hands
 * it the plan it took over and the planner scans the rows it returns.
 */
trait PushDownSource extends BaseRelation {

  /** True when the rows come from several partitions, so aggregates are finished in Spark. */
  def isMultiplePartitionExecution(): Boolean

  def supportExpression(expr: Expression, context: ExpressionContext.ExpressionContext): Boolean

  def supportLogicalPlan(plan: LogicalPlan): Boolean

  def logicalPlanToRDD(plan: LogicalPlan): RDD[Row]
}
