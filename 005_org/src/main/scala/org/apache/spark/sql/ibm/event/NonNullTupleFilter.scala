package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression

/**
  * Internal utility class which creates a filtering function used to match
  * pairs which might have an undefined right value
  */
@SerialVersionUID(0L)
private[event] final class NonNullTupleFilter
    extends (((AggregateExpression, NamedProjection)) => Boolean) {

  /** Helper function which matches a pair of values with a non-null
    * second value */
  @inline
  def hasSecondValue(tuple: (AggregateExpression, NamedProjection)): Boolean =
    tuple._2 != null

  /** Filtering function which matches a pair of values only if the second
    * value is non-null */
  @inline
  override def apply(tuple: (AggregateExpression, NamedProjection)): Boolean =
    hasSecondValue(tuple)
}
