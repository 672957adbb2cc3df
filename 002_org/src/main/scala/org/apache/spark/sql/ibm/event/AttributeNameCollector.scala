/*
 * Records each attribute's display name and an id-unique qualified name, appending them to two
 * buffers in the same order. It also caches the qualified name under the expression id, with an
 * empty alias slot.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

import scala.collection.mutable
import scala.runtime.AbstractFunction1

private[event] final class AttributeNameCollector(cache: AttributeIdMap,
                                                  names: mutable.ArrayBuffer[String],
                                                  l: mutable.ArrayBuffer[String])
    extends AbstractFunction1[Attribute, mutable.ArrayBuffer[String]] {
  override def apply(attr: Attribute): mutable.ArrayBuffer[String] = {

    val attrName = attr.name.replace('.', '_')

    // qualified name made unique by the expression id
    val attrQualifiedName =
      // A qualified name "t.col" with id 7 gives "t_col_7".
      s"${attr.qualifiedName}_${attr.exprId.id}".replace('.', '_')
    // An existing entry is kept, so a stored alias is not overwritten.
    if (!cache.exprIdNames.contains(attr.exprId.id)) cache.exprIdNames.update(attr.exprId.id, ("", attrQualifiedName))
    names += attrQualifiedName
    l += attrName
  }
}
