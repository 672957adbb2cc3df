/*
 * Records each attribute's display name and a unique name, and registers that unique name as a
 * column alias keyed by expression ID. Both buffers grow on every call, duplicates included.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

/** Attribute traversal function that records and returns attribute names. */
final class AttributeNameCollector(columnMap: ConversionContext,
                                   uniqueNames: scala.collection.mutable.ArrayBuffer[String],
                                   originalNames: scala.collection.mutable.ArrayBuffer[String])
    extends Function1[Attribute, scala.collection.mutable.ArrayBuffer[String]] with Serializable {

  def addAttribute(attribute: Attribute): scala.collection.mutable.ArrayBuffer[String] = {
    val name = attribute.name.replace('.', '_')
    val exprId = attribute.exprId.id
    // Dots become underscores and the ID follows an underscore, so a qualified name of t.price
    // with ID 42 gives t_price_42.
    val uniqueName = attribute.qualifiedName.replace('.', '_') + "_" + exprId
    // An alias already stored for this ID is left untouched.
    if (!columnMap.columnAliases.contains(exprId)) {
      columnMap.columnAliases(exprId) = ("", uniqueName)
    }
    uniqueNames += uniqueName
    originalNames += name
  }

  override def apply(attribute: Attribute): scala.collection.mutable.ArrayBuffer[String] = {
   addAttribute(attribute)
  }
}
