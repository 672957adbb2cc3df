package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

trait LiteralProvider {

  /**
    * Get the literal value provided
    */
  def literalValue: Literal

  /**
    * Get the nullable information
    */
  def isNullable: Boolean

}
