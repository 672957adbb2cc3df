package com.ibm.event.loader

import org.apache.spark.sql.Row

class PagePoller(cache: ChunkedFileReader) extends (Int => IndexedSeq[Row]) with Serializable {
  def apply(i: Int): IndexedSeq[Row] = cache.getState.getPendingPages.isEmpty match {
    case false =>
      val next = cache.getState.getPendingPages.poll
      val page = cache.getState.getPages(next)
      cache.getState.getPages.remove(next)
      page
    case true => IndexedSeq[Row]()
  }
}
