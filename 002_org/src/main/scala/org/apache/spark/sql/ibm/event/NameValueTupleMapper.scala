/*
 * Serializable function turning an AttributeComparison into a pair of the referenced attribute's
 * name and the literal's raw value.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
private[event] final class NameValueTupleMapper extends ((AttributeComparison) => (String, Any)) with Serializable {

  def apply(comparison: AttributeComparison): (String, Any) =
    (comparison.getReference.name, comparison.getLiteral.value)
}
