/*
 * Turns a column into an equality condition, e.g. column c with tables r and l gives r.c=l.c.
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class ColumnEqualityFormatter(rightTable: String, leftTable: String)
    extends (String => String) with Serializable {
  override def apply(column: String) = s"${rightTable}.${column}=${leftTable}.${column}"
}
