package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression}

/**
  * Pairs an expression with a list of named projection expressions.
  */

case class ProjectionExpr(expression: Expression, projectList:Seq[NamedExpression]) {
  def getExpression = expression
  def getProjectList = projectList
}
