/*
 * Appends one display name per plan-output attribute to a shared builder and skips any attribute
 * the plan does not output. For the two type names picked out by constants(1) and constants(3),
 * the name from exprNames is written with a trailing space. Every other type has its name wrapped
 * between constant text and the formatter's counter value.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.ibm.event.ColumnNameAppender._
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

import scala.collection.mutable

@SerialVersionUID(0L)
private[event] final class ColumnNameAppender(formatter: SchemaContext, plan: LogicalPlan,
    builder: mutable.StringBuilder, exprNames: mutable.Map[Long, Tuple2[String, String]])
    extends Function1[Attribute, Any] with Serializable {
  /**
   * Returns Unit, and callers see the result only in the builder. An exprId with no entry in
   * exprNames throws NoSuchElementException.
   */
  def apply(attribute: Attribute): Any = {
    if (plan.output.contains(attribute)) {
      val dataType = formatter.typeName(attribute.dataType)
      if (dataType == constants(1) || dataType == constants(3)) {
        builder.append(exprNames(attribute.exprId.id)._2 + " ")
      } else {
        builder.append(
          s"${constants(0)}${formatter.counter}${constants(4)}${exprNames(attribute.exprId.id)._2}" +
              s"${constants(2)}")
      }
    }
  }
}

object ColumnNameAppender {
  // Strings are stored encoded in chunks; every chunk after the first is preceded by its length
  private final val constants: Array[String] = {
    // Each chunk's characters are XORed with key ^ mask(i % 7), and the character that follows a
    // chunk gives the next chunk's length. The constants array holds the first call's parts
    // followed by the second's, and indexes follow that order.
    val mask = Array(71, 32, 53, 17, 19, 4, 127)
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
    (decode("", 6, 89) ++ decode("", 2, 30)).toArray
  }
}
