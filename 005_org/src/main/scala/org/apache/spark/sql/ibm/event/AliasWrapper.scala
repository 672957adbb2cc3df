package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{
  Alias, Expression, NamedExpression
}

import AliasWrapper._

/**
  * Internal utility class used to convert any non-named expression into a named
  * expression by assigning it an alias
  */
@SerialVersionUID(0L)
private[event] final class AliasWrapper
    extends (Expression => (Expression, NamedExpression)) {

  /** If the input expression is a named expression it is returned verbatim
    * as both members of the output pair. Otherwise a new alias is assigned
    * and the new named expression is returned as the second object */
  @inline
  override def apply(expression: Expression): (Expression, NamedExpression) =
    expression match {
      case named: NamedExpression => (named, named)
      case _ => (expression, Alias(expression, aliasPrefix)())
    }
}

private object AliasWrapper {

  /** Name given to every assigned alias */
  private val aliasPrefix = ""
}
