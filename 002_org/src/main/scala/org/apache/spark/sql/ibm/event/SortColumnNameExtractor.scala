/*
 * Serializable function extracting the column name from a SortSpecification, usable as a
 * SortSpecification => String mapping.
 */
package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.SortSpecification

@SerialVersionUID(0L)
private[event] final class SortColumnNameExtractor extends (SortSpecification => String) with Serializable {

  def apply(specification: SortSpecification): String = specification.columnName
}
