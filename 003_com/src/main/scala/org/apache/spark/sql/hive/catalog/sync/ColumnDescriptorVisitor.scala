/*
 * Writes one column row per schema field into the handler's writer, applied once per field in
 * schema order. The shared IntRef counts fields across calls to give each row its 1-based ordinal.
 * It is bumped before the name check, so a skipped column still uses up a position. The three
 * labels are built once at construction from a packed masked string.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.hive.thriftserver.ibm.event.EventSparkSQLCLIServiceUtils
import org.apache.spark.sql.types.StructField

import scala.runtime.IntRef

private[sync] class ColumnDescriptorVisitor(visitor: TableMetadataVisitor, position: IntRef, identifier: TableIdentifier)
  extends Function1[StructField, Unit] {

  private def visitColumn(column: StructField): Unit = {
    // Update the position.
    position.elem += 1

    // Extract the data type information.
    val (typeCode, typeName, columnSize) = EventSparkSQLCLIServiceUtils.obtainColumnTypeAndSize(column)

    // Only show the specified column.
    if(visitor.handler.schemaName != null && !visitor.handler.schemaName.equals(column.name)) return

    // Write the row data.
    visitor.handler.writer.addColumnRow(null, COLUMN_LABELS(0), identifier.table, column.name, typeCode, typeName, columnSize, 0, 0, if(column.nullable) 1 else 0, "", position.elem, if(column.nullable) COLUMN_LABELS(2) else COLUMN_LABELS(1))
  }

  override def apply(column: StructField): Unit = visitColumn(column)

  private val COLUMN_LABELS = {
    // Packed labels: the first is 10 characters long, each later one is preceded by its length.
    val packed = ""
    val labels = new Array[String](3)
    var count = 0
    var start = 0
    var length = 10
    var more = true
    while (more) {
      val chars = packed.substring(start, start + length).toCharArray
      val seed = 0x3c
      val keys = Array(0x53, 0x42, 0x55, 0x65, 0x7e, 0x0a, 0x09)
      for (pos <- chars.indices) {
        val key = keys(pos % keys.length)
        // Each char is XORed with the seed XORed by a key that cycles through seven entries, so
        // position 7 reuses the first key.
        chars(pos) = (chars(pos) ^ (seed ^ key)).toChar
      }
      labels(count) = new String(chars).intern()
      count += 1
      start += length
      if (start < packed.length) {
        length = packed.charAt(start)
        // Skipping the length char leaves start on the first char of the next label.
        start += 1
      } else {
        more = false
      }
    }
    labels
  }

}
