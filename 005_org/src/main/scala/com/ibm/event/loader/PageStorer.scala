/*
 * Converts one offset-and-lines pair into rows through the reader state and stores them under that
 * offset, returning any page that was replaced.
 */
package com.ibm.event.loader

import org.apache.spark.sql.Row

class PageStorer(loader: BatchLoader) extends ((Tuple2[Int, Seq[String]]) => Option[IndexedSeq[Row]]) with Serializable {
  def apply(tuple: Tuple2[Int, Seq[String]]): Option[IndexedSeq[Row]] = tuple match { case (offset, page: Seq[String]) =>
    loader.getCache.state.pages.put(offset, loader.getCache.state.toRows(page, loader.getCache.delimiter).toIndexedSeq)
  }
}
