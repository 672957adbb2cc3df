/*
 * Function object that wraps a LogicalRelation, its attributes and a name as a RelationSource,
 * usable as a Function3 constructor.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.datasources.LogicalRelation

object RelationSourceFactory
    extends ((LogicalRelation, Seq[Attribute], String) => RelationSource)
    with Serializable {

  override def apply(relation: LogicalRelation,
                     attributes: Seq[Attribute],
                     name: String): RelationSource =
    new RelationSource(relation, attributes, name)

  /**
   * A null source gives None, so a match falls through; otherwise relation, attributes and name in
   * constructor order.
   */
  def unapply(source: RelationSource): Option[(LogicalRelation, Seq[Attribute], String)] =
    if (source eq null)
      None
    else
      Some((source.relation, source.attributes, source.name))

  override def toString = ""
}
