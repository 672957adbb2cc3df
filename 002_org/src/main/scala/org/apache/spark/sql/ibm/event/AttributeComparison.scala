package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeReference, BinaryComparison, Literal}

/**
  * Boundary on an attribute relating to a constant
  */
case class AttributeComparison(exprReference: AttributeReference, exprLiteral: Literal,
                               exprComparison: BinaryComparison) extends FilterSpec
