/*
 * Predicate that keeps an aggregate pair only when its AggregateInfo side is not null. The tuple
 * itself must be non-null, because reading _2 on null throws.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression

@SerialVersionUID(0L)
private[event] final class NonNullSecondFilter
    extends Function1[Tuple2[AggregateExpression, AggregateInfo], Boolean] with Serializable {

  def isSecondDefined(tuple: Tuple2[AggregateExpression, AggregateInfo]): Boolean = {
    tuple._2 != null
  }

  def apply(tuple: Tuple2[AggregateExpression, AggregateInfo]): Boolean = {
    isSecondDefined(tuple)
  }
}
