/*
 * A polling loop that moves non-empty row batches from the upstream state into a local queue. It
 * hands them off one at a time, each paired with a pending id, to the shared loader's insertBatch.
 * The IntRef counters, futures array and both queues go to insertBatch on every call, so that
 * method and this loop share them. No new insert starts while inFlightRef.elem is at or above
 * maxParallel.
 */
package com.ibm.event.bench

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.EventContext
import org.apache.spark.sql.Row
import java.util.concurrent.ConcurrentLinkedQueue

final class PartitionWorker(
  context: EventContext,
  dedupe: Boolean,
  schema: ResolvedTableSchema,
  doneRef: scala.runtime.IntRef,
  errorRef: scala.runtime.IntRef,
  futures: Array[scala.concurrent.Future[_]],
  pendingIds: ConcurrentLinkedQueue[Int],
  pendingBatches: ConcurrentLinkedQueue[IndexedSeq[Row]],
  inFlightRef: scala.runtime.IntRef,
  upstream: IngestState,
  limitRef: scala.runtime.IntRef,
  maxParallel: Int
  ) extends (() => Unit) with Serializable
{
  import DataLoader.instance
  import upstream.ids
  def apply(): Unit =
  {
    // The loop keeps running after upstream finishes until pendingBatches is empty, so batches
    // already queued are still handed off.
    while (!upstream.isFinished || pendingBatches.size > 0) {
      import scala.collection.JavaConverters._
      pendingBatches.addAll(upstream.batchesFor(ids).filter(new NonEmptySeqFilter(this)).asJava)
      if (!pendingIds.isEmpty && inFlightRef.elem < maxParallel) {
        instance.synchronized {
          // The size check runs again inside the loader's lock, because ConcurrentLinkedQueue.poll
          // returns null on an empty queue.
          if (pendingBatches.size > 0) {
            instance.insertBatch(pendingIds.poll(), schema, pendingBatches.poll(), context,
              dedupe, doneRef, errorRef, futures, pendingIds, inFlightRef, limitRef)
          }
        }
      }
      // Pauses briefly (0 ms, 1 ns requested) between passes so the loop yields instead of
      // spinning.
      Thread.sleep(0, 1)
    }
  }
}
