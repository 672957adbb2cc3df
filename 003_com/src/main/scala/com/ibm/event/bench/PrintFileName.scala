/*
 * Prints only a file's name, without its directory, on its own line.
 */
package com.ibm.event.bench

import java.io.File

class PrintFileName extends ((File) => Unit) with Serializable {
  def printName(file: File): Unit = {
    println(file.getName)
  }

  override def apply(file: File): Unit = printName(file)
}
