/*
 * Breaks a logical Aggregate into the pieces needed to rewrite it, and returns None for any other
 * plan. Every grouping expression is aliased. Each aggregate expression found in the output list
 * is mapped through ReferenceBuilder, and the output list is rewritten through ExpressionRewriter
 * using that map and the aliases. The result tuple holds the base attributes of the aliases, the
 * rewritten outputs, the original grouping expressions, the final-phase attributes and the child
 * plan.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan}

private[event] object AggregateMatcher {

  type ReturnType = (Seq[Attribute], Seq[NamedExpression], Seq[Expression], Seq[NamedExpression],
    LogicalPlan)

  /**
   * A new AggregateRewriteRule is built on every call.
   */
  def aggregateRule: PartialFunction[Expression, (AggregateExpression, NamedProjection)] = {
    new AggregateRewriteRule
  }

  def extractAggregate(plan: LogicalPlan): Option[ReturnType] = plan match {
    case Aggregate(groupingExpressions, aggregateExpressions, child) =>
      val flatAggregateExpr = aggregateExpressions
        .flatMap(ae => ae.collect { case ref: AggregateExpression => ref })

      val flatAggregateRefs = aggregateExpressions
        .flatMap(ae => ae.collect { case ref: Expression => ref })
        .filter(p => p match {
          case ae: AggregateExpression => true
          case _ => false
        })

      if(flatAggregateExpr.size != flatAggregateRefs.size) {
        None
      }
      else {
        // ReferenceBuilder must yield pairs for toMap; if two yield the same key, only the last
        // pair is kept.
        val map = flatAggregateRefs.map(ref => new ReferenceBuilder().apply(ref)).toMap

        // All aliases share one name, but each Alias takes a fresh expression id, so the ids tell
        // them apart.
        val groupingAliases = groupingExpressions
          .map ( ne => Alias(ne.asInstanceOf[Expression], "aliasName") () )

        val rewrittenPostAggregate = aggregateExpressions
          .map(ae => new ExpressionRewriter(map, groupingAliases).apply(ae))

        // Grouping attributes come first, then every AttributeReference inside the map's values.
        val allFinalPhaseAggregateAttributes = groupingAliases
          .map(a => new RewriteAttributeBuilder().apply(a)) ++
          map.values.flatMap(agg => agg.collect{case a : AttributeReference => a})

        val groundExprIds = groupingAliases.map(new BaseAttributeBuilder().apply(_))

        Some(
          (
            groundExprIds,
            rewrittenPostAggregate,
            groupingExpressions,
            allFinalPhaseAggregateAttributes,
            child
          )
        )
      }
    case _ => None
  }
}
