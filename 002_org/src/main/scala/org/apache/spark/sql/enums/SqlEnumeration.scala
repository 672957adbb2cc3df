/*
 * Declares six enumeration values whose ids follow declaration order from zero.
 */
package org.apache.spark.sql.enums

object SqlEnumeration extends Enumeration
{
  val alpha = Value // 0
  val beta = Value // 1
  val gamma = Value
  val delta = Value
  val epsilon = Value
  val zeta = Value
}
