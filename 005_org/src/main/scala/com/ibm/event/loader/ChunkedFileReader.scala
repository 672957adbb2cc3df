package com.ibm.event.loader

import java.io.File

import com.ibm.event.loader.FileChunkHelper._
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.io.Source

/**
 * Given a large local file and a schema, provides utility methods to lazily load chunks/pages
 * of type converted rows and manage memory consumption.
 * @param path the fully qualified pathname to the file
 * @param delimiter the character that delimits the data within the file
 * @param chunkSize the (max) number of lines per page
 * @param schema type information about the data in the file
 */
class ChunkedFileReader(path: String,
                        val delimiter: Char,
                        chunkSize: Int,
                        val schema: StructType) {

  @volatile private var lazyState: ReaderState = _

  private def getOrCreateState: ReaderState = synchronized {
    if (lazyState == null) {
      lazyState = new ReaderState(ChunkedFileReader.this)
    }
    lazyState
  }

  /**
   * Get the lazy meta data, possibly initializing the fields.
   * @return the reader state
   */
  @inline private final def lazyStateOrInit: ReaderState = {
    if (lazyState == null) getOrCreateState else lazyState
  }

  val state = lazyStateOrInit

  // Number of pages to load simultaneously for this file
  private val pageCount: Int = computeParallelism(path, chunkSize, availableMemoryMb)
  loadPages()

  def parallelism: Int = pageCount

  def rowCount: Int = state.pendingPages.size

  def isExhausted: Boolean = state.isActive && state.pendingPages.isEmpty

  def reset(): Unit = {
    state.pages.clear()
    state.pendingPages.clear()
    // TODO: reset all other fields too
  }

  /**
   * Take up to n pages of rows.
   * @return the materialized pages
   */
  def takePages(n: Int): List[IndexedSeq[Row]] = synchronized {
    (1 to math.min(n, state.pendingPages.size)).map(new PagePoller(this)).toList
  }

  /**
   * Initiate asynchronous loading of chunks of lines and block until at least one page is available.
   */
  private[loader] def startLoading() = {
    // invoke asynchronous loop
    state.loadFuture = Future(new BatchLoader(ChunkedFileReader.this)())
    // wait until at least one page has been loaded, or the loader has ended (empty file, failure)
    while (state.pendingPages.size < 1 && !state.loadFuture.isCompleted) Thread.sleep(1000, 0)
    state.loadFuture.value.foreach(_.get)
  }

  def concurrency: Int = {
    1
  }

  /**
   * Open the source and create an iterator over batches of chunks of lines.
   */
  private def loadPages() {
    state.source = Source.fromFile(new File(path))
    val jump = pageCount
    // group lines into chunks, and chunks into batches of pageCount chunks
    state.groupedLines = state.source.getLines().grouped(chunkSize).sliding(jump, jump)
    state.open = false
  }
}
