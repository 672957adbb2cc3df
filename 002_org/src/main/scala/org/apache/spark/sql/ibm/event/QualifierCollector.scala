/*
 * Records each distinct qualifier string of attribute references into the shared list in
 * first-seen order. contains makes each check linear in the list's size, and any other Attribute
 * subtype fails the match with MatchError.
 */
package org.apache.spark.sql.ibm.event

import scala.collection.mutable.ListBuffer
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeReference

@SerialVersionUID(0L)
private[event] final class QualifierCollector(qualifiers: ListBuffer[String])
    extends Function1[Attribute, Any] with Serializable {
  def apply(attribute: Attribute): Any = attribute match {
    case ar: AttributeReference =>
      val qualifier = ar.qualifier.toString()
      if (qualifiers.contains(qualifier) == false) {
        qualifiers += qualifier
      }
  }
}
