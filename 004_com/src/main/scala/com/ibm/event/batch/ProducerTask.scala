package com.ibm.event.batch

import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.Future
import scala.runtime.IntRef

import org.apache.spark.sql.Row

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.EventContext

/**
 * Hands the batches of a load job to TableLoader.insertBatch, at most threads at a time: a batch
 * goes out when a recycled buffer and a free future slot are there.
 */
final class ProducerTask(context: EventContext, verbose: Boolean, table: ResolvedTableSchema,
    insertCounter: IntRef, queuedIncrements: IntRef, futures: Array[Future[_]],
    recycleQueue: ConcurrentLinkedQueue[Array[Row]],
    preparedBatches: ConcurrentLinkedQueue[Future[IndexedSeq[Row]]], runningThreads: IntRef,
    job: LoadJob, batchCount: IntRef, threads: Int) extends (() => Unit) with Serializable {

  def apply(): Unit = {
    while (!job.isFinished) {
      val slot = futures.indexWhere(_ == null)
      if (slot < 0 || recycleQueue.poll() == null) {
        Thread.sleep(1)
      } else {
        val rows = job.next()
        TableLoader.synchronized {
          queuedIncrements.elem += rows.size
          batchCount.elem += 1
        }
        TableLoader.insertBatch(slot, table, rows, context, verbose, insertCounter, queuedIncrements,
          futures, recycleQueue, runningThreads, batchCount)
      }
    }
  }
}
