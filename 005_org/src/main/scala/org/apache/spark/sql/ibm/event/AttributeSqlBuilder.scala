/*
 * Emits a definition statement for an attribute the first time its expression ID is given a name,
 * but only if the map already holds a non-empty first element for that ID. The statement goes
 * inline into the builder or to the context, depending on the owner's inlineDefinitions.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

/** Build the SQL counterpart of attributes, including field name aliases where available. */
final class AttributeSqlBuilder(owner: EventOwner, sqlBuilder: scala.collection.mutable.StringBuilder,
                                context: ConversionContext,
                                attributeMap: scala.collection.mutable.Map[Long, (String, String)])
    extends Function1[Attribute, Any] with Serializable {

  private val fragments = new Array[String](3)

  def generateAttributeSql(attribute: Attribute): Any = {
    val exprId = attribute.exprId.id
    // There is no separator before the ID here, so t.price with ID 42 gives t_price42. The
    // trailing digits keep this name non-empty.
    val uniqueName = (attribute.qualifiedName + attribute.exprId.id).replace('.', '_')
    if (!attributeMap.contains(exprId)) {
      attributeMap(exprId) = new scala.Tuple2[String, String]("", "")
    }
    // Once the second element is set it never becomes empty again, so later calls for the same ID
    // emit nothing.
    if (attributeMap(exprId)._2 == "") {
      attributeMap(exprId) = new scala.Tuple2[String, String](attributeMap(exprId)._1, uniqueName)
      if (attributeMap(exprId)._1 != "") {
        val innerSql =
          fragments(1) + uniqueName +
          "" + owner.sqlTypeName(attribute.dataType, attribute.nullable) +
          fragments(0) + attribute.name + " " + attributeMap(exprId)._1 + fragments(2)
        if (owner.inlineDefinitions) {
          sqlBuilder.append(innerSql)
        }
        else {
          context.addStatement(innerSql)
        }
      }
      else {
        ()
      }
    }
    else {
      ()
    }
  }

  override def apply(attribute: Attribute): Any = {
    generateAttributeSql(attribute)
  }
}
