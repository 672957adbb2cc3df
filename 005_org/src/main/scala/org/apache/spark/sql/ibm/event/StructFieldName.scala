/*
 * Serializable function that maps a schema field to its name.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.types.StructField

@SerialVersionUID(0L)
final class StructFieldName extends scala.Serializable with scala.Function1[StructField, String] {
  final override def apply(field: StructField): String =
    field.name
}
