/*
 * Pairs a Catalyst literal with a boolean flag as a LiteralPredicate.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

case class LiteralFilter(literal: Literal, flag: Boolean)
  extends LiteralPredicate
