package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.trees.TreeNodeRef

/**
  * Internal utility class which maps pairs of values to create reference
  * wrappers around the first object
  */
@SerialVersionUID(0L)
private[event] final class TreeNodeRefMapper
    extends (((AggregateExpression, NamedProjection)) =>
      (TreeNodeRef, NamedProjection)) {

  /** Maps the input pair to pair of values where the first member
    * is wrapped inside a reference object */
  @inline
  override def apply(tuple: (AggregateExpression, NamedProjection)):
      (TreeNodeRef, NamedProjection) = (new TreeNodeRef(tuple._1), tuple._2)
}
