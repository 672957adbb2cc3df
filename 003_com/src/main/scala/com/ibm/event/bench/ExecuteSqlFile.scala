package com.ibm.event.bench

import java.io.File

import scala.io.Source

import org.apache.spark.sql.ibm.event.EventSession

/**
 * exec sql file: read the sql file, append every line to a string,
 * drop the semicolons and call session.sql to execute the string
 */
class ExecuteSqlFile(session: EventSession) extends ((File) => Unit) with Serializable {
  def executeScript(file: File): Unit = {
    val source = Source.fromFile(file)
    try {
      val lineIter = source.getLines()
      var str = ""
      while (lineIter.hasNext) {
        str += lineIter.next() + "\n"
      }
      str = str.trim.replace(";", "")
      println("\n" + str + "\n")
      try {
        session.sql(str).show
      } catch {
        case e: Exception =>
          e.printStackTrace()
      }
    } finally {
      source.close()
    }
  }

  override def apply(file: File): Unit = executeScript(file)
}
