package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.datasource.PushdownSource
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.sources.ExpressionContext
import org.apache.spark.sql.types.DoubleType

/**
 * Moves what a pushdown source supports into its leaf, bottom-up: the relation becomes a
 * PushdownLeafNode, then each Filter, Project, Aggregate and LocalLimit right over that leaf moves
 * in when the source supports the operator and its expressions (of a Filter, the supported
 * conjuncts move in and the others stay above). A leaf that holds an Aggregate or a LocalLimit
 * takes nothing more. When the source reads several partitions an Aggregate is split: the source
 * computes partial aggregates per group and partition, and an Aggregate above merges them.
 */
final class PushdownTransform extends PartialFunction[LogicalPlan, LogicalPlan] with PredicateHelper {

  override def isDefinedAt(plan: LogicalPlan): Boolean = pushdown(plan).isDefined

  override def apply(plan: LogicalPlan): LogicalPlan = pushdown(plan).get

  override def applyOrElse[A1 <: LogicalPlan, B1 >: LogicalPlan](plan: A1, default: A1 => B1): B1 =
    pushdown(plan).getOrElse(default(plan))

  /** A leaf that can still take the operator over it. */
  private object OpenLeaf {
    def unapply(plan: LogicalPlan): Option[(PushdownSource, LogicalPlan)] = plan match {
      case PushdownLeafNode(source, child)
          if child.find(p => p.isInstanceOf[Aggregate] || p.isInstanceOf[LocalLimit]).isEmpty =>
        Some((source, child))
      case _ => None
    }
  }

  private def pushdown(plan: LogicalPlan): Option[LogicalPlan] = plan match {
    case relation @ LogicalRelation(source: PushdownSource, _, _, _) =>
      Some(PushdownLeafNode(source, relation))

    case filter @ Filter(condition, OpenLeaf(source, child)) if source.supportLogicalPlan(filter) =>
      val (supported, rest) =
        splitConjunctivePredicates(condition).partition(new ExpressionSupportFilterOne(source))
      if (supported.isEmpty) {
        None
      } else {
        val leaf = PushdownLeafNode(source, Filter(supported.reduce(And), child))
        Some(rest.reduceOption(And).map(Filter(_, leaf)).getOrElse(leaf))
      }

    case project @ Project(projectList, OpenLeaf(source, child))
        if source.supportLogicalPlan(project) && projectList.forall(new NamedSupportFilterOne(source)) =>
      Some(PushdownLeafNode(source, Project(projectList, child)))

    case limit @ LocalLimit(limitExpr, OpenLeaf(source, child))
        if source.supportLogicalPlan(limit) &&
          source.supportExpression(limitExpr, ExpressionContext.LIMIT) =>
      Some(PushdownLeafNode(source, LocalLimit(limitExpr, child)))

    case aggregate @ Aggregate(grouping, aggregates, OpenLeaf(source, child))
        if new AggregatePlanMatcher()(aggregate) && source.supportLogicalPlan(aggregate) &&
          grouping.forall(new ExpressionSupportFilterThree(source)) =>
      if (!source.isMultiplePartitionExecution()) {
        if (aggregates.forall(new NamedSupportFilterTwo(source))) {
          Some(PushdownLeafNode(source, aggregate))
        } else {
          None
        }
      } else {
        splitAggregate(aggregate, source, child)
      }

    case _ => None
  }

  private def splitAggregate(aggregate: Aggregate, source: PushdownSource,
                             child: LogicalPlan): Option[LogicalPlan] = {
    val groupingAttributes = aggregate.groupingExpressions.collect { case a: Attribute => a }
    val functions = aggregate.aggregateExpressions
      .flatMap(_.collect { case a: AggregateExpression => a }).distinct
    val merges = functions.map(f => f -> partialAndMerge(f))
    val mergeable = merges.forall {
      case (f, Some((_, merge))) => merge.dataType == f.dataType
      case _ => false
    }
    if (groupingAttributes.size != aggregate.groupingExpressions.size || !mergeable) {
      None
    } else {
      val partials = merges.flatMap(_._2.get._1)
      if (!partials.forall(new NamedSupportFilterTwo(source))) {
        None
      } else {
        val finals = merges.map { case (f, m) => f -> m.get._2 }.toMap
        val rewritten = aggregate.aggregateExpressions.map(_.transformDown {
          case f: AggregateExpression if finals.contains(f) => finals(f)
        }.asInstanceOf[NamedExpression])
        val partial = Aggregate(groupingAttributes, groupingAttributes ++ partials, child)
        Some(Aggregate(groupingAttributes, rewritten, PushdownLeafNode(source, partial)))
      }
    }
  }

  /**
   * The partial aggregates the source computes for an aggregate function and the expression
   * that merges them; None for a function that cannot be split.
   */
  private def partialAndMerge(function: AggregateExpression): Option[(Seq[Alias], Expression)] =
    function match {
      case AggregateExpression(fn, Complete, false, None, _) =>
        def partial(f: AggregateFunction, name: String) = Alias(f.toAggregateExpression(), name)()
        fn match {
          case Count(_) =>
            val count = partial(fn, "count")
            Some((Seq(count), Coalesce(Seq(Sum(count.toAttribute).toAggregateExpression(), Literal(0L)))))
          case Sum(_, _) =>
            val sum = partial(fn, "sum")
            Some((Seq(sum), Sum(sum.toAttribute).toAggregateExpression()))
          case Min(_) =>
            val min = partial(fn, "min")
            Some((Seq(min), Min(min.toAttribute).toAggregateExpression()))
          case Max(_) =>
            val max = partial(fn, "max")
            Some((Seq(max), Max(max.toAttribute).toAggregateExpression()))
          case Average(c, _) =>
            val sum = partial(Sum(c), "sum")
            val count = partial(Count(c), "count")
            Some((Seq(sum, count), Divide(
              Cast(Sum(sum.toAttribute).toAggregateExpression(), DoubleType),
              Cast(Sum(count.toAttribute).toAggregateExpression(), DoubleType))))
          case _ => None
        }
      case _ => None
    }
}
