/*
 * Serializable function prepending a fixed prefix and dot: "t" and "col" give "t.col".
 */
package com.ibm.event.rollup.pipeline

@SerialVersionUID(0L)
final class ColumnQualifier(prefix: String) extends (String => String) with Serializable {
  def apply(s: String): String = s"$prefix.$s"
}
