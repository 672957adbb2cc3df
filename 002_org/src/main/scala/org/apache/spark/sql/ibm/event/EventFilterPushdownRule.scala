package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.relation.SourceRelation

import scala.runtime.AbstractPartialFunction

/**
 * Limited filter pushdown. A Filter node that is the direct parent of a source node is handed
 * to the schema context together with that source node.
 * */
private[spark] class EventFilterPushdownRule(
  context: SchemaContext
) extends AbstractPartialFunction[LogicalPlan, LogicalPlan] with Serializable {

  override def applyOrElse[A1 <: LogicalPlan, B1 >: LogicalPlan](plan: A1, default: A1 => B1): B1 =
    plan match {
    // Filter nodes are only pushed down together with data source but not further.
    case f @ Filter(_, lr @ LogicalRelation(_: SourceRelation, _, _, _)) =>
       context.pushdownFilter(f, f.output, f.condition, lr)
    case _ => default(plan)
  }

  override def isDefinedAt(logicalPlan: LogicalPlan): Boolean = logicalPlan match {
    case Filter(_, LogicalRelation(_: SourceRelation, _, _, _)) => true
    case _ => false
  }
}
