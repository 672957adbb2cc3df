/*
 * Serializable function returning prefix, dot, then the name: "db" and "t" give "db.t".
 */
package com.ibm.event.rollup.pipeline

@SerialVersionUID(0L)
final class TableQualifier(prefix: String) extends (String => String) with Serializable {
  def apply(s: String): String = s"$prefix.$s"
}
