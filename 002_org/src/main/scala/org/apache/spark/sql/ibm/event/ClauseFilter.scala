package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

/**
  * Helper class to check if an expression can be handled
  *
  * @param owner creator
  */
private[event] final class ClauseFilter(owner: ResolverScope) extends Function1[NamedExpression, Boolean] with Serializable {
  def matches(expression: NamedExpression): Boolean = {
    owner.dialect.canHandle(expression)
  }

  def apply(expression: NamedExpression): Boolean = matches(expression)

}
