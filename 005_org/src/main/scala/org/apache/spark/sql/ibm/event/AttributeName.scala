/*
 * Serializable function mapping an attribute to its name, for places that need a Function1.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

@SerialVersionUID(0L)
final class AttributeName extends scala.Serializable with scala.Function1[Attribute, String] {
  final override def apply(attribute: Attribute): String =
    attribute.name
}
