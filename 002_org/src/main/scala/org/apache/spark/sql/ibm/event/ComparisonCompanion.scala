/*
 * Companion-style function object that builds AttributeComparison values from an attribute
 * reference, a literal and a binary comparison, and takes them apart again in pattern matches.
 * Because it extends AbstractFunction3, it can be passed directly where a three-argument function
 * is expected. unapply returns the three parts in the same order that apply accepts them.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{BinaryComparison, Literal, AttributeReference}

import scala.runtime.AbstractFunction3

object ComparisonCompanion extends
  AbstractFunction3[AttributeReference, Literal, BinaryComparison, AttributeComparison] {

  // The display name is kept encoded and decoded once on initialization
  private val displayName: String = {
    val keys = Array(2, 31, 22, 25, 96, 89, 75)
    val chars = "".toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ (54 ^ keys(i % 7))).toChar
    new String(chars).intern()
  }

  /**
   * toString reports the precomputed displayName instead of the default object identity.
   */
  override def toString: String = displayName

  override def apply(reference: AttributeReference, literal: Literal,
      comparison: BinaryComparison): AttributeComparison =
    new AttributeComparison(reference, literal, comparison)

  /**
   * A null argument yields None, so a pattern match against null falls through instead of
   * throwing; otherwise the three getters are read in constructor order.
   */
  def unapply(attributeComparison: AttributeComparison): Option[(AttributeReference, Literal, BinaryComparison)] = {
    if (attributeComparison eq null) None
    else Some((attributeComparison.getReference, attributeComparison.getLiteral, attributeComparison.getComparison))
  }
}
