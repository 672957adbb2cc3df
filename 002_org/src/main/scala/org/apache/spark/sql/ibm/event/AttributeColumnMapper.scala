/*
 * Renders plan attributes into column and value text by appending to builders owned by the caller.
 * Only attributes in the plan's output are written, so the order of calls fixes the text order.
 * Display names come from exprNames, keyed by expression id. The formatter's type names decide
 * whether an attribute is written inline as its name plus type, or as a generated id in the column
 * list with a matching name, type and id entry in the value list.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.ibm.event.AttributeColumnMapper._
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

import scala.collection.mutable

@SerialVersionUID(0L)
private[event] final class AttributeColumnMapper(formatter: SchemaContext, plan: LogicalPlan,
    columnsBuilder: mutable.StringBuilder, exprNames: mutable.Map[Long, Tuple2[String, String]],
    valuesBuilder: mutable.StringBuilder) extends Function1[Attribute, Any] with Serializable {
  /**
   * Returns Unit in every case, and attributes outside the plan's output leave both builders
   * untouched. exprNames is a mutable Map, so an expression id missing from it throws
   * NoSuchElementException.
   */
  def apply(attribute: Attribute): Any = {
    if (plan.output.contains(attribute)) {
      val dataType: String = formatter.typeName(attribute.dataType)
      val qualType: String = formatter.typeNameWithNull(attribute.dataType, attribute.nullable)
      // Only these two type names go straight into the column list; any other type takes the id
      // path below.
      if (dataType == constants(1) || dataType == constants(3)) {
        columnsBuilder.append(exprNames(attribute.exprId.id)._2 +
            qualType)
      } else {
        // The id is constants(2) followed by whatever the formatter's counter yields here, and the
        // same id string is written to both builders so the two texts can be matched up.
        val id = constants(2) + formatter.counter
        columnsBuilder.append(s"$id${constants(0)}")
        valuesBuilder.append(s"${exprNames(attribute.exprId.id)._2}" +
            s"$qualType${constants(5)}$id${constants(4)}")
      }
    }
  }
}

object AttributeColumnMapper {
  // Strings are stored encoded in chunks; every chunk after the first is preceded by its length
  private final val constants: Array[String] = {
    // decode splits the input into chunks and XORs each character with key ^ mask(i % 7), where i
    // restarts at 0 in every chunk. The character right after a chunk is read as the length of the
    // next one, and each result is interned.
    val mask = Array(84, 32, 85, 43, 54, 10, 50)
    def decode(encoded: String, firstLength: Int, key: Int): List[String] = {
      var parts = List.empty[String]
      var length = firstLength
      var start = 0
      var done = false
      while (!done) {
        val chars = encoded.substring(start, start + length).toCharArray
        for (i <- chars.indices) {
          chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
        }
        parts = parts :+ new String(chars).intern()
        start += length
        if (start < encoded.length) {
          length = encoded.charAt(start)
          start += 1
        } else {
          done = true
        }
      }
      parts
    }
    (decode("", 3, 97) ++ decode("", 2, 82)).toArray
  }
}
