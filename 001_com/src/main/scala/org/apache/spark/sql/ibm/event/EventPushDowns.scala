/*
 * Decides which Catalyst expressions an engine scan can take. supportExpression accepts a tree
 * only when each node is an attribute or literal of the eight stride types, a boolean connective
 * or null test, a comparison, numeric arithmetic, an IN over literals or a numeric-to-numeric
 * cast. canPushDownAggregate adds plain COUNT, SUM, MIN and MAX over such trees, and pushdownJoin
 * refuses every join.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.JoinType
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.types._

/**
 * What the engine evaluates for an EventRelation: the expressions GenerateSiQL can write.
 */
object EventPushDowns {

  /** Column and value types the engine's strides carry. */
  private[event] def supportedType(dataType: DataType): Boolean = dataType match {
    case ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType |
         BooleanType | StringType => true
    case _ => false
  }

  private def numeric(dataType: DataType): Boolean = dataType match {
    case ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType => true
    case _ => false
  }

  def supportExpression(expr: Expression): Boolean = expr match {
    case Alias(child, _) => supportExpression(child)
    case a: AttributeReference => supportedType(a.dataType)
    // A null literal is judged by its type, which GenerateSiQL needs to write CAST(NULL AS type).
    case Literal(null, dataType) => supportedType(dataType)
    // GenerateSiQL writes a double from Double.toString, which for NaN or Infinity gives no number
    // literal.
    case Literal(value: Double, _) => !value.isNaN && !value.isInfinite
    case Literal(value: Float, _) => !value.isNaN && !value.isInfinite
    case Literal(_, dataType) => supportedType(dataType)
    case _: And | _: Or | _: Not | _: IsNull | _: IsNotNull => expr.children.forall(supportExpression)
    case _: EqualTo | _: LessThan | _: LessThanOrEqual | _: GreaterThan | _: GreaterThanOrEqual =>
      expr.children.forall(supportExpression)
    case _: Add | _: Subtract | _: Multiply => numeric(expr.dataType) && expr.children.forall(supportExpression)
    // The list must be all literals: a IN (1, 2) passes, a IN (1, b) does not.
    case In(value, list) => list.forall(_.isInstanceOf[Literal]) && (value +: list).forall(supportExpression)
    case InSet(child, _) => supportExpression(child)
    // Int to double passes; string to int is refused.
    case Cast(child, dataType, _, _) => numeric(dataType) && numeric(child.dataType) && supportExpression(child)
    case _ => false
  }

  /** An aggregate function the engine computes, or an expression outside aggregate functions. */
  def canPushDownAggregate(expr: Expression): Boolean = expr match {
    case Alias(child, _) => canPushDownAggregate(child)
    // A DISTINCT or FILTERed aggregate misses this case and falls to supportExpression, which
    // refuses it.
    case AggregateExpression(function, _, false, None, _) => function match {
      // Only single-argument counts match.
      case Count(Seq(child)) => supportExpression(child)
      case Sum(child, _) => numeric(child.dataType) && supportExpression(child)
      case Min(child) => supportExpression(child)
      case Max(child) => supportExpression(child)
      case _ => false
    }
    case _ => supportExpression(expr)
  }

  /** Joins run in Spark over the two scans. */
  def pushdownJoin(joinType: JoinType, condition: Option[Expression],
                   left: LogicalPlan, right: LogicalPlan): Boolean = false
}
