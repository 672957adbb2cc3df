/*
 * Serializable function object that maps each Attribute to its name wherever an Attribute =>
 * String is expected.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

@SerialVersionUID(0L)
private[event] final class AttributeNameExtractor extends ((Attribute) => String) with Serializable {

  def apply(attribute: Attribute): String = attribute.name
}
