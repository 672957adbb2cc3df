/*
 * Function object that builds an AggregateInfo from one expression and a sequence of named
 * expressions, and extracts both back out in pattern matches. As an AbstractFunction2, it can be
 * handed to code that expects a two-argument function.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression}

import scala.runtime.AbstractFunction2

object ExpressionSeqCompanion extends AbstractFunction2[Expression, Seq[NamedExpression], AggregateInfo] {

  // The display name is kept encoded and decoded once on initialization
  private val displayName: String = {
    val keys = Array(74, 46, 95, 60, 72, 118, 42)
    val chars = "".toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ (115 ^ keys(i % 7))).toChar
    new String(chars).intern()
  }

  override def toString: String = displayName

  override def apply(expression: Expression, namedExpressions: Seq[NamedExpression]): AggregateInfo =
    new AggregateInfo(expression, namedExpressions)

  /**
   * A null AggregateInfo yields None so matching never throws on it; otherwise the expression and
   * the sequence come back from the getters in constructor order.
   */
  def unapply(aggregateInfo: AggregateInfo): Option[(Expression, Seq[NamedExpression])] = {
    if (aggregateInfo eq null) None
    else Some((aggregateInfo.getExpression, aggregateInfo.getNamedExpressions))
  }
}
