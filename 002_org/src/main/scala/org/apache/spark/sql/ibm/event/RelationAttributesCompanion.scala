/*
 * Function object that assembles a RelationAttributes from a LogicalRelation, its attribute
 * sequence and a name string, and deconstructs one again for pattern matching. Extending
 * AbstractFunction3 lets it be passed as a three-argument function. unapply returns the relation,
 * the attributes and the name in the order apply takes them.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.datasources.LogicalRelation

import scala.runtime.AbstractFunction3

object RelationAttributesCompanion extends
  AbstractFunction3[LogicalRelation, Seq[Attribute], String, RelationAttributes] {

  // The display name is kept encoded and decoded once on initialization
  private val displayName: String = {
    val keys = Array(49, 90, 1, 3, 126, 67, 123)
    val chars = "".toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ (103 ^ keys(i % 7))).toChar
    new String(chars).intern()
  }

  override def toString: String = displayName

  override def apply(relation: LogicalRelation, attributes: Seq[Attribute], name: String): RelationAttributes =
    new RelationAttributes(relation, attributes, name)

  /**
   * A null RelationAttributes yields None, so matches on null fall through; otherwise the three
   * getters supply the tuple.
   */
  def unapply(relationAttributes: RelationAttributes): Option[(LogicalRelation, Seq[Attribute], String)] = {
    if (relationAttributes eq null) None
    else Some((relationAttributes.getRelation, relationAttributes.getAttributes, relationAttributes.getName))
  }
}
