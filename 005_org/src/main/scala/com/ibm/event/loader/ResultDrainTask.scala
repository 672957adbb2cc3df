/*
 * Feeds pages from a chunked reader into inserts until the reader is exhausted and no ready page
 * is left. Each pass moves the reader's non-empty pages onto the ready queue. When a pending index
 * is queued and fewer than batchSize loads are counted, it sends one ready page with that index to
 * LoaderCore.insertBatch. The shared counters and futures are passed through unchanged.
 */
package com.ibm.event.loader

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.runtime.IntRef

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.{EventContext, InsertResult}

import org.apache.spark.sql.Row

class ResultDrainTask(context: EventContext,
                      ordered: Boolean,
                      schema: ResolvedTableSchema,
                      rowCount: IntRef,
                      offset: IntRef,
                      futures: Array[Future[InsertResult]],
                      pendingQueue: ConcurrentLinkedQueue[Int],
                      readyQueue: ConcurrentLinkedQueue[IndexedSeq[Row]],
                      loadedCount: IntRef,
                      cache: ChunkedFileReader,
                      totalCount: IntRef,
                      batchSize: Int
                     ) extends (() => Unit) with Serializable {

  def apply(): Unit = {
    while (!cache.isExhausted || readyQueue.size > 0) {
      val pages = cache.takePages(cache.rowCount)
      readyQueue.addAll(pages.filter(new NonEmptyCheck).asJava)
      if (!pendingQueue.isEmpty && loadedCount.elem < batchSize) {
        LoaderCore.synchronized {
          // Checked again under the lock because another thread using this queue may have taken
          // the last page after the outer test.
          if (readyQueue.size > 0) {
            LoaderCore.insertBatch(
              pendingQueue.poll, schema, readyQueue.poll, context,
              ordered, rowCount, offset, futures, pendingQueue, loadedCount, totalCount)
          }
        }
      }
    }
  }

}
