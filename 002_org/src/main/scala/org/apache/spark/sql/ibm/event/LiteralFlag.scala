package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

/**
  * Holds a [[Literal]] together with a flag.
  */
private[event] case class LiteralFlag(literal: Literal, flag: Boolean)
  extends LiteralFlagHolder
