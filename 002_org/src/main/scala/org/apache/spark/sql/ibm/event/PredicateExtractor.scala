/*
 * Returns the comparisons held by an AttributeFilter, as a function value for mapping over
 * filters.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.BinaryComparison

@SerialVersionUID(0L)
final private class PredicateExtractor extends ((AttributeFilter) => Seq[BinaryComparison]) with Serializable {
  final override def apply(filter: AttributeFilter): Seq[BinaryComparison] = filter.comparisons
}
