package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

/**
 * Strict less-than on attribute expression ids: for ids 3 and 7, apply(a3, a7) is true and
 * apply(a7, a3) is false.
 */
@SerialVersionUID(0L)
final class AttributeIdOrdering
    extends ((Attribute, Attribute) => Boolean) with Serializable {

  private[this] def isIdLessThan(left: Attribute, right: Attribute): Boolean =
    left.exprId.id < right.exprId.id

  override def apply(left: Attribute, right: Attribute): Boolean =
    isIdLessThan(left, right)
}
