/*
 * Wraps each pair's aggregate expression in a TreeNodeRef and keeps its AggregateInfo, so pairs
 * can be keyed by node identity instead of the structural equality of expressions.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.trees.TreeNodeRef

@SerialVersionUID(0L)
private[event] final class TreeNodeRefMapper
    extends Function1[Tuple2[AggregateExpression, AggregateInfo], Tuple2[TreeNodeRef, AggregateInfo]]
    with Serializable {

  def apply(tuple: Tuple2[AggregateExpression, AggregateInfo]): Tuple2[TreeNodeRef, AggregateInfo] = {
    (new TreeNodeRef(tuple._1), tuple._2)
  }
}
