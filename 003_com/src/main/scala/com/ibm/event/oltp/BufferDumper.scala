/*
 * Prints one row of a row buffer to the console and then moves the buffer past that row. apply
 * saves the current position, hands each column index below count to a ColumnPrinter built from
 * this dumper and that start, and ends the line.
 */
package com.ibm.event.oltp

import java.nio.ByteBuffer

import org.apache.spark.sql.types.DataType

import scala.runtime.IntRef

/**
  * Prints one row of the buffer column by column and moves past it.
  */
@SerialVersionUID(0L)
private[oltp] final class BufferDumper(owner: RowBuffer, val buffer: ByteBuffer,
                                       val baseOffset: Long, count: IntRef,
                                       val types: Array[DataType], val nullable: Array[Boolean],
                                       val columns: Array[(Int, Int)], rowSize: Int)
    extends (Int => java.nio.Buffer) with Serializable {

  @inline
  final def getOwner: RowBuffer = owner

  override def apply(row: Int): java.nio.Buffer = {
    val start = buffer.position()
    (0 until count.elem).foreach(new ColumnPrinter(this, start))
    println()
    // Setting the position from the saved start lands on the next row however far the column
    // printers moved it; e.g. start 64 and rowSize 32 give 96.
    buffer.position(start + rowSize)
  }
}
