/*
 * Serializable function that returns the column name of a sort specification.
 */
package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.SortSpecification

@SerialVersionUID(0L)
final class SortColumnName extends scala.Serializable with scala.Function1[SortSpecification, String] {
  final override def apply(specification: SortSpecification): String =
    specification.columnName
}
