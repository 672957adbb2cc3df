/*
 * Serializable function that prepends a fixed prefix and dot to any name: "a" and "id" yield
 * "a.id".
 */
package com.ibm.event.rollup.pipeline

@SerialVersionUID(0L)
final class AliasQualifier(prefix: String) extends (String => String) with Serializable {
  def apply(s: String): String = s"$prefix.$s"
}
