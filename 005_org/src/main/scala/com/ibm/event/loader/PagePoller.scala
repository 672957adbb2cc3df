/*
 * Removes and returns the rows of the oldest pending page index, or an empty page if nothing is
 * pending; the argument is ignored.
 */
package com.ibm.event.loader

import org.apache.spark.sql.Row

class PagePoller(cache: ChunkedFileReader) extends (Int => IndexedSeq[Row]) with Serializable {
  def apply(i: Int): IndexedSeq[Row] = cache.state.pendingPages.isEmpty match {
    case false =>
      val next = cache.state.pendingPages.poll
      val page = cache.state.pages(next)
      cache.state.pages.remove(next)
      page
    case true => IndexedSeq[Row]()
  }
}
