package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.trees.TreeNodeRef

/**
  * Internal utility class used to rewrite a named expression top-down with
  * the rule built from the replacements and outputs of this rewriter
  *
  * @param replacements pairs of <aggregate, column>
  * @param outputs outputs of the projection
  */
@SerialVersionUID(0L)
protected[event] final class ExpressionRewriter (
    val replacements: Map[TreeNodeRef, NamedExpression],
    val outputs: Seq[NamedExpression])
    extends (NamedExpression => Expression) {

  /** Constructs a new expression by applying the rewrite rule of this
    * rewriter to the named expression */
  @inline
  override def apply(expression: NamedExpression): Expression =
    expression.transformDown(new ExpressionOwner(this))
}
