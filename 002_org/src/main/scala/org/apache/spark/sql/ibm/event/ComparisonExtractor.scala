/*
 * Maps an AttributeComparison to the BinaryComparison it holds, for use as a function value over
 * collections.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.BinaryComparison

@SerialVersionUID(0L)
final private class ComparisonExtractor() extends ((AttributeComparison) => BinaryComparison) with Serializable {
  final override def apply(comparison: AttributeComparison): BinaryComparison = comparison.getComparison()
}
