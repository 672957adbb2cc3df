/*
 * Adds an attribute to a select list only when it appears in the plan's output, using the unique
 * name registered for its expression id in attributeNames followed by its column type. Attributes
 * whose source type name matches neither f(4) nor f(1) are instead selected under a fresh name
 * from typeMapper.nextId. The alias list then receives the unique name, the column type and that
 * fresh name, so each such attribute takes one id.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
  * appends an attribute of the plan's output to the select list
  */
@SerialVersionUID(0L)
final private class AttributeSelector(typeMapper: SqlRenderer,
                                      plan: LogicalPlan,
                                      selectList: StringBuilder,
                                      attributeNames: scala.collection.mutable.Map[Long,
                                        (String, String)],
                                      aliasList: StringBuilder)
  extends ((Attribute) => Any) with Serializable {
  def selectAttribute(attribute: Attribute): Any = {

    import AttributeSelector.{sqlFragments => f}

    // Attributes outside plan.output are skipped and leave all builders unchanged.
    if (plan.output.contains(attribute)) {
      val sourceType = typeMapper.typeName(attribute.dataType)
      val sinkType = typeMapper.columnType(attribute.dataType, attribute.nullable)

      if ((sourceType != f(4)) && (sourceType != f(1))) {
        // selected under a generated name, aliased in the alias list
        val name = f(0) + typeMapper.nextId
        selectList.append("" + name + f(3))
        // Map apply throws NoSuchElementException if the id was never registered, so names must be
        // filled in before selection.
        aliasList.append("" + attributeNames(attribute.exprId.id)._2 + "" + sinkType +
          f(5) + name + f(2))
      } else {
        selectList.append("" + attributeNames(attribute.exprId.id)._2 + "" + sinkType)
      }
    }
  }

  override def apply(v1: Attribute): Any = selectAttribute(v1)
}

private final object AttributeSelector {
  private val mask: Array[Int] = Array(67, 95, 78, 85, 76, 88, 38)

  // literals are stored XOR-masked and decoded once
  private def decode(chunk: String, key: Int): String =
    // Each character is XORed with the key and with mask(i % 7), cycling through the seven mask
    // values.
    chunk.zipWithIndex.map { case (ch, i) => (ch ^ key ^ mask(i % 7)).toChar }.mkString.intern()

  // first chunk has firstLength chars, every further chunk is preceded by its length
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val out = scala.collection.mutable.ArrayBuffer[String]()
    var length = firstLength
    var pos = 0
    var more = true
    while (more) {
      out += decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos < packed.length) {
        length = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    out
  }

  private val sqlFragments: Array[String] = (unpack("", 5, 71) ++ unpack("", 2, 19)).toArray
}
