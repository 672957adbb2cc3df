package com.ibm.event.loader

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}

import com.ibm.event.loader.FileChunkHelper.codec
import org.apache.spark.sql.Row

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.io.BufferedSource

class ReaderState (val owner: ChunkedFileReader) {
  // map from page index to page data
  val pages: collection.mutable.Map[Int, IndexedSeq[Row]] = new ConcurrentHashMap[Int, IndexedSeq[Row]]().withDefaultValue(IndexedSeq[Row]())
  // page indices sorted in ascending order
  val pendingPages = new ConcurrentLinkedQueue[Int]()
  implicit val codecImplicit: scala.io.Codec = codec
  // Convert collection of lines to collection of rows
  def toRows(lines: Seq[String], delimiter: Char): Seq[Row] = {
    lines.map((line: String) => {
      val values = line.split(java.util.regex.Pattern.quote(delimiter.toString), -1).asInstanceOf[Array[Any]]
      Row.fromSeq(values)
    }).toIndexedSeq
  }
  // True if the next batch has been grouped and is ready for consumption.
  var ready = true
  // false iff the data source has been exhausted
  var open = true
  // current position in the source file
  var linePosition: Int = 0
  var source: BufferedSource = _
  var groupedLines: Iterator[Seq[String]]#GroupedIterator[Seq[String]] = _
  // cycling page index
  val indices: Iterator[Int] = (1 to Int.MaxValue - 1).iterator
  // page iterator
  var pageIterator: Iterator[IndexedSeq[Row]] = _
  // chunk loader
  var loadFuture: Future[Unit] = _

  def markReady() {
    ready = true
  }

  def isActive: Boolean = {
    open
  }

  def closeSource(): Unit = {
    source.close()
  }

  /**
    * Update the pages queue, must be followed by update to pages map.
    * Block in the meantime to ensure consistent state.
    */
  def refreshPendingPages(): Unit = synchronized {
    pendingPages.clear()
    pendingPages.addAll(pages.keys.toList.sortWith(_ < _))
  }
}
