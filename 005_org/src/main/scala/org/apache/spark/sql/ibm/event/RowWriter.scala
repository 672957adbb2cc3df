/*
 * Hands each Spark row to the InsertEvent writer's insert, one call per row, always with 0 as the
 * second argument.
 */
package org.apache.spark.sql.ibm.event

import com.ibm.event.oltp.InsertEvent
import org.apache.spark.sql.Row

/** Insert (write) a row into Event. */
final class RowWriter(writer: InsertEvent)
    extends Function1[Row, Unit] with Serializable {

  def writeRow(row: Row): Unit = {
    writer.insert(row, 0)
  }

  override def apply(row: Row): Unit = {
    writeRow(row)
  }
}
