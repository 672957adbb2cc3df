/*
 * Serializable function that records the qualifier of each AttributeReference, rendered as text,
 * in a shared list, adding each distinct qualifier at most once.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}

import scala.collection.mutable.ListBuffer

@SerialVersionUID(0L)
final class QualifierCollector(qualifiers: ListBuffer[String])
  extends scala.Serializable with scala.Function1[Attribute, Any] {
  final override def apply(attribute: Attribute): Any =
    attribute match {case diversified: AttributeReference =>

      val qualifier = diversified.qualifier.toString

      // A linear contains check skips repeats while keeping qualifiers in first-seen order.
      if (qualifiers contains qualifier) ()
      else qualifiers += qualifier
    }
}
