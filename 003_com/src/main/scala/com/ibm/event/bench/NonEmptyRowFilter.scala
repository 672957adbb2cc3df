/*
 * A Spark row predicate that keeps only rows with at least one column.
 */
package com.ibm.event.bench

import org.apache.spark.sql.Row

final class NonEmptyRowFilter(rowContext: RowContext) extends (Row => Boolean) with Serializable {

  def isNonEmptyRow(row: Row): Boolean = row.size > 0

  def apply(row: Row): Boolean = isNonEmptyRow(row)
}
