package com.ibm.event.loader

import java.io.File

/**
 * accepts only regular files named *.csv
 */
class CsvFileFilter extends ((File) => Boolean) with Serializable {
  def apply(file: File): Boolean = file.isFile && file.getName.endsWith(".csv")
}
