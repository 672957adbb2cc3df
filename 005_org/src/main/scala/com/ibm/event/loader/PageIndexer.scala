package com.ibm.event.loader

/**
 * gives the next index of the reader's cycling page indices
 */
class PageIndexer(state: ReaderState) extends ((Int) => Int) with Serializable {
  def apply(i: Int): Int = state.indices.next()
}
