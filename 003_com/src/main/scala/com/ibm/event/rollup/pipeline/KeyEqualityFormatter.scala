/*
 * Builds a condition joining the loader's inputPath to refTable on one column, e.g. in.c=ref.c.
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class KeyEqualityFormatter(owner: PartitionLoadTask, refTable: String)
    extends (String => String) with Serializable {
  override def apply(column: String) =
    s"${owner.loader.inputPath}.${column}=${refTable}.${column}"
}
