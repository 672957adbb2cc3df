package com.ibm.event.rollup

import org.apache.spark.sql.Row
import org.apache.spark.sql.b.a.a.a.b

class RowConsumer(writer: b) extends (Row => Unit) with Serializable {
  def write(row: Row): Unit = {
    writer.a(row);
  }

  override def apply(row: Row): Unit = {
    write(row)
  }

}
