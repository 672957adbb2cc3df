/*
 * Serializable function that dot-joins a fixed prefix before each name: "s" and "tbl" give
 * "s.tbl".
 */
package com.ibm.event.rollup.pipeline

@SerialVersionUID(0L)
final class SchemaQualifier(prefix: String) extends (String => String) with Serializable {
  def apply(s: String): String = s"$prefix.$s"
}
