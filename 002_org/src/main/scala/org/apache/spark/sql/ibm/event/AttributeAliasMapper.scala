/*
 * Builds an alias column definition for each attribute, at most once per expression id, using a
 * shared map from id to a pair of alias and qualified name. The first call for an id fills the
 * second slot, and later calls for that id do nothing. A definition is emitted only if an alias is
 * already stored, so an alias added after that first call is never emitted here.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

import scala.collection.mutable
import scala.runtime.AbstractFunction1

private[event] final class AttributeAliasMapper(context: SchemaContext,
                                                query: StringBuilder,
                                                aliases: AttributeIdMap,
                                                expressionAliases: mutable.Map[Long, (String, String)])
    extends AbstractFunction1[Attribute, Any] {

  override def apply(attr: Attribute): Any = {
    val qualifiedName =
      // A qualified name "t.col" with id 7 gives "t_col7", with no separator before the id.
      s"${attr.qualifiedName}${attr.exprId.id}".replace('.', '_')

    // New ids start with two empty slots, so the lookups below cannot throw.
    if (!expressionAliases.contains(attr.exprId.id))
      expressionAliases.update(attr.exprId.id, ("", ""))
    if (expressionAliases(attr.exprId.id)._2 == "") {

      // update the qualified name in the map
      expressionAliases.update(attr.exprId.id, (expressionAliases(attr.exprId.id)._1, qualifiedName))

      // emit the alias definition once an alias is known
      if (expressionAliases(attr.exprId.id)._1 != "") {

        val _1 = expressionAliases(attr.exprId.id)._1

        val string = {
          val fragments = AttributeAliasMapper.Fragments
          s"${fragments(0)}" +
            s"$qualifiedName" +
            "" +
            s"${context.sqlTypeName(attr.dataType, attr.nullable)}" +
            s"${fragments(1)}" +
            s"${attr.name} ${_1}" +
            s"${fragments(2)}"
        }
        // The context's inline flag picks query text or the alias map.
        if (context.inlineAliases) query.append(string) else aliases.addColumnDef(string)
      } else ()
    } else ()
  }
}

// Companion object of AttributeAliasMapper
object AttributeAliasMapper {
  private final val Fragments = Array("", "", "")
}
