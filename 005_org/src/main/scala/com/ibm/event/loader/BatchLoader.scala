package com.ibm.event.loader

import scala.collection.JavaConversions._

/**
 * Stages the grouped lines of the given [[ChunkedFileReader]] as rows,
 * one page per line index.
 * @note The [[FileChunkHelper]]'s memory usage is checked before each
 *       staging batch. While it is at or above the threshold the loader
 *       sleeps and checks again.
 */
class BatchLoader(cache: ChunkedFileReader) extends (() => Unit) with Serializable {

  def getCache = cache

  def apply(): Unit = {
    val state = cache.state
    state.ready = false

    val memThreshold = 90.0
    while (!state.ready && state.groupedLines.hasNext) {
      if (FileChunkHelper.memoryUsagePercent < memThreshold) {
        val currentLines = state.groupedLines.next
        val size = currentLines.size
        val offset = (1 to size).map(new PageIndexer(state))
        offset.zip(currentLines).par.foreach(new PageStorer(this))
        state.pendingPages.addAll(offset)
        cache.synchronized {
          // update current line position by number of bulk size lines
          state.linePosition += size
        }
      } else {
        println(s"${BatchLoader.strings(1)}${math.round(FileChunkHelper.memoryUsagePercent)}${BatchLoader.strings(0)}")
        Thread.sleep(1000, 0)
      }
    }
    if (!state.groupedLines.hasNext) {
      state.open = true
      state.source.close
    }
  }
}

object BatchLoader {
  // message fragments, decoded once from the obfuscated blob
  private val strings: Array[String] = {
    val blob = ""
    val key = Array(45, 124, 73, 1, 124, 30, 101)
    val decoded = new Array[String](2)
    var count = 0
    var pos = 0
    var length: Int = 13
    var done = false
    while (!done) {
      val chars = blob.substring(pos, pos + length).toCharArray
      for (j <- chars.indices) chars(j) = (chars(j) ^ (91 ^ key(j % 7))).toChar
      decoded(count) = new String(chars).intern
      count += 1
      pos += length
      if (pos < blob.length) {
        length = blob.charAt(pos)
        pos += 1
      } else done = true
    }
    decoded
  }
}
