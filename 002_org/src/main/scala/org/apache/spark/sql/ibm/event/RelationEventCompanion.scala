/*
 * Factory and extractor for RelationEvent, usable as a three-argument function that builds one
 * from a relation, its attributes and a name.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.datasources.LogicalRelation

object RelationEventCompanion extends ((LogicalRelation, Seq[Attribute], String) => RelationEvent) with Serializable {
  final override def toString(): String = ""
  override def apply(relation: LogicalRelation, attributes: Seq[Attribute], name: String): RelationEvent = new RelationEvent(relation, attributes, name)
  def unapply(event: RelationEvent): Option[(LogicalRelation, Seq[Attribute], String)] =
    // A null event does not match, yielding None instead of failing on field access.
    if(event == null) None else Some((event.relation, event.attributes, event.name))
}
