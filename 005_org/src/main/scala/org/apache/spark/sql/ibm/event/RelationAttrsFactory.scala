/*
 * Function object that builds RelationAttrs from a LogicalRelation, its attributes and a name, and
 * takes one apart again in pattern matches.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.datasources.LogicalRelation

object RelationAttrsFactory
    extends ((LogicalRelation, Seq[Attribute], String) => RelationAttrs)
    with Serializable {

  override def apply(relation: LogicalRelation,
                     attributes: Seq[Attribute],
                     name: String): RelationAttrs =
    new RelationAttrs(relation, attributes, name)

  /**
   * A null argument gives None; otherwise relation, attributes and name in constructor order,
   * matching the apply arguments.
   */
  def unapply(relationAttrs: RelationAttrs): Option[(LogicalRelation, Seq[Attribute], String)] =
    if (relationAttrs eq null)
      None
    else
      Some((relationAttrs.relation, relationAttrs.attributes, relationAttrs.name))

  override def toString = ""
}
