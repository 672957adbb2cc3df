package com.ibm.event.oltp

import scala.runtime.IntRef

/**
  * Prints one byte of a hex dump to the console, sixteen bytes to a line,
  * with the running count at the start of each line.
  */
@SerialVersionUID(0L)
private[oltp] final class HexDumpPrinter(count: IntRef) extends (Byte => Unit) with Serializable {

  override def apply(b: Byte): Unit = {
    if (count.elem % 16 == 0) {
      print(HexDumpPrinter.formats(1).format(count.elem))
    }
    print(HexDumpPrinter.formats(0).format(b & 0xff))
    count.elem += 1
    if (count.elem % 16 == 0) {
      print("\n")
    }
  }
}

object HexDumpPrinter {
  private val formats = {
    val formats = new Array[String](2)
    formats(0) = ""
    formats(1) = ""
    formats
  }
}
