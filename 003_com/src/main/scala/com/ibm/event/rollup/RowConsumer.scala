/*
 * Serializable sink that writes each Row it receives to the EventParquetFileWriter given at
 * construction, with one writeRow call per row.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter

class RowConsumer(writer: EventParquetFileWriter) extends (Row => Unit) with Serializable {
  def write(row: Row): Unit = {
    writer.writeRow(row);
  }

  override def apply(row: Row): Unit = {
    write(row)
  }

}
