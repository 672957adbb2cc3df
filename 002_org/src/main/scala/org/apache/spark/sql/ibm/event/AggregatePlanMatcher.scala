package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreeNodeRef
import org.apache.spark.sql.types.{DoubleType, LongType}

// scalastyle:off line.size.limit

/**
  * Extractor that deconstructs an [[Aggregate]] node into the parts needed
  * to compute its aggregates at the key-value store side.
  *
  * ==Usage==
  *
  * {{{
  * plan match {
  *   case AggregatePlanMatcher(groupingAttributes, aggregateExpressions, groupingExpressions, outputExpressions, child) =>
  *     ...
  * }
  * }}}
  *
  * The match only succeeds if every aggregate of the node can be pushed.
  */
private[event] object AggregatePlanMatcher {

  /** Return type of [[this.unapply]].
    *
    * Components of the return tuple are:
    * {{{
    * (groupingAttributes, aggregateExpressions, groupingExpressions, outputExpressions, child)
    * }}}
    * <ul>
    * <li>The attributes of the aliased grouping expressions.</li>
    * <li>The aggregate expressions of the node with pushable aggregates
    * replaced by their rewritten expressions.</li>
    * <li>The original grouping expressions.</li>
    * <li>The grouping attributes followed by the attributes of the pushed
    * aggregates.</li>
    * <li>The child of the aggregate node.</li>
    * </ul>
    */
  type MatchType = Option[ReturnType]

  type ReturnType = (Seq[Attribute], Seq[NamedExpression], Seq[Expression],
    Seq[NamedExpression], LogicalPlan)

  /**
    * Extractor used in pattern matching.
    *
    * @param plan [[LogicalPlan]] to check and extract
    * @return the parts described at [[MatchType]], or [[None]] if the plan is
    *         no [[Aggregate]] node or not all of its aggregates can be pushed
    */
  def unapply(plan: LogicalPlan): MatchType = plan match {

    case aggr@Aggregate(groupingExpressions, aggregateExpressions, child) =>

      // 1. Get a list of all aggregate expressions inside the aggregate tree.
      val allAggregates = aggregateExpressions
        .flatMap(_.collect { case a: AggregateExpression => a})

      // 2. Find all aggregates that can be pre-calculated at the key-value store.
      val aggregateTuples = aggregateExpressions.flatMap(_.collect(
        AggregatePlanMatcher.aggregateExtractor))
        .filter(_._2.isDefined)

      // Push nothing unless every aggregate can be pushed.
      if (allAggregates.size != aggregateTuples.size) {
        return None
      }

      // 3. Map the aggregates to their rewritten versions.
      val aggregateMap: Map[TreeNodeRef, AggregateInfo]
      = aggregateTuples.map(tuple => {
        val expression = tuple._1
        val aggregateInfo = tuple._2

        new TreeNodeRef(expression) -> aggregateInfo
      }).toMap

      val groupingMap: Seq[NamedExpression] =
        groupingExpressions.map(expression => {
          Alias(expression, expression.toString())()
        })

      // Replace pushable aggregates with their rewritten versions.
      val rewrittenAggregateExpressions: Seq[NamedExpression] =
        aggregateExpressions.map(_.transformUp {
          case expression: Expression =>
            // Check if current expression matches any pushable aggregate.
            val matchAggregate = aggregateMap.get(new TreeNodeRef(expression))

            val newExpression = matchAggregate match {
              case Some(aggregateInfo) =>
                // Found a match. Rewrite expression.
                aggregateInfo.rewrittenExpression

              case _ =>
                // No match. Return original expression.
                expression
            }

            newExpression

        }.asInstanceOf[NamedExpression])

      // 4. Output attributes of the grouping expressions and the pushed aggregates.
      val attributes: Seq[Attribute] =
        groupingMap.map(expression => {
          expression.toAttribute
        }) ++ aggregateMap.values
          .flatMap(_.aggregateAttributes.map(_.toAttribute))

      val groupingAttributes: Seq[Attribute] = groupingMap.map(_.toAttribute)

      // 5. Output.
      return Some(groupingAttributes, rewrittenAggregateExpressions,
        groupingExpressions, attributes, child)

    case _ => None
  }

  /**
    * Partial function that matches an [[AggregateExpression]] whose aggregate
    * can be pre-calculated at the store side and returns it together with the
    * [[AggregateInfo]] describing how to compute and rewrite it.
    */
  private class AggregateExpressionRule
    extends PartialFunction[Expression, (AggregateExpression, AggregateInfo)] {

    def isDefinedAt(expression: Expression): Boolean = expression match {
      case fun@AggregateExpression(a@Sum(_: Literal), _, false, _) => true
      case fun@AggregateExpression(a@Count(_), _, false, _) => true
      case fun@AggregateExpression(a@Average(_), _, false, _) => true
      case fun@AggregateExpression(a@Min(_), _, false, _) => true
      case fun@AggregateExpression(a@Max(_), _, false, _) => true
      case _ => false
    }

    def apply(expression: Expression): (AggregateExpression, AggregateInfo) = expression match {
      case aggregateExpression@AggregateExpression(Sum(child), _, _, distinct) => child match {

        // The sum of a literal is the literal multiplied by the row count
        // of the group.
        case literal: Literal =>
          (aggregateExpression, AggregateInfo(
            sparkAggregateExpression = aggregate.Sum,
            Seq(Count(Seq(Cast(Literal(1), child.dataType)))),
            expression =
              Cast(
                Multiply(
                  Cast(literal, child.dataType),
                  Cast(
                    AggregateExpression(
                      aggregate.Count(Seq(Cast(Literal(1),
                        child.dataType))),
                      Complete, isDistinct = false, None),
                    child.dataType
                  )),
                child.dataType)))
      }

      case aggregateExpression@AggregateExpression(Count(children), _, _, distinct) => expression match {

        // Counts of the store are summed up at the Spark side.
        case _ =>
          (aggregateExpression,
            AggregateInfo(
              sparkAggregateExpression = aggregate.Sum,
              Seq(Count(children)),
              expression =
                Coalesce(Seq(
                  Cast(AggregateExpression(aggregate.Sum(expression), Complete,
                    distinct, None), LongType), Literal(0L))
                )))
      }

      case aggregateExpression@AggregateExpression(Average(child), _, _, distinct) => expression match {

        // The average is computed from a sum and a count of the store.
        case _ =>
          (aggregateExpression,
            AggregateInfo(
              sparkAggregateExpression = aggregate.Sum,
              Seq(aggregate.Sum(child), aggregate.Count(child)),
              expression =
                Cast(Divide(
                  Cast(AggregateExpression(aggregate.Sum(child), Complete,
                    distinct, None), DoubleType),
                  Cast(AggregateExpression(aggregate.Sum(
                    Cast(IsNotNull(child), LongType)),
                    Complete, distinct, None), DoubleType)), DoubleType)))
      }

      case aggregateExpression@AggregateExpression(min@Min(child), _, _, _) => expression match {

        // The minimum of the minimums of the store.
        case _ =>
          (aggregateExpression, AggregateInfo(aggregate.Min, Seq(aggregate.Min(child)),
            expression = AggregateExpression(aggregate.Min(expression), Complete, isDistinct = false, None)))
      }

      case aggregateExpression@AggregateExpression(max@Max(child), _, _, _) => expression match {

        // The maximum of the maximums of the store.
        case _ =>
          (aggregateExpression, AggregateInfo(aggregate.Max, Seq(aggregate.Max(child)),
            expression = AggregateExpression(aggregate.Max(expression), Complete, isDistinct = false, None)))
      }
    }
  }

  /** Returns a new [[PartialFunction]] that extracts pushable aggregates. */
  def aggregateExtractor: PartialFunction[Expression,
    (AggregateExpression, AggregateInfo)] = new AggregateExpressionRule
}
