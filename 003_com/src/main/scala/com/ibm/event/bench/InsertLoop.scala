package com.ibm.event.bench

import java.util.concurrent.TimeUnit

import scala.collection.JavaConversions._
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.math.round

object InsertLoop {

  private val messages = MessageBundle[InsertLoop]()

}

class InsertLoop(val state: IngestState)

    extends (() => Unit) with Serializable {

  import InsertLoop._

  def apply(): Unit = {

    // start async insert loop
    state.worker.setDone(false)

    // throttle while the load is at or above p percent
    val p: Double = 80
    var hot =
      try { state.worker.iterator.hasNext }
      catch { case e: Throwable => false }

    // workers
    while (!state.worker.isStopped && hot) {

      if (CharsetHolder.load < p) {

        // get a new batch and set up for processing
        val batch = state.worker.iterator.next
        val n = batch.size
        val K = (1 to n) map { i => state.nextInt(i) }
        val J = (1 to n) map { i => state.nextInt(i) }

        // process the rows in parallel
        (J zip K zip batch).par foreach { case ((j, k), row) =>
          state.execute(j, k, row)
        }

        // recycle the ids when finished
        state.worker.pending addAll K

        // update status
        state.synchronized {
          state.worker.setCount(state.worker.count + n)
        }

      } else { // wait for the load to drop
        println(s"${messages(7)}${round(CharsetHolder.load)}${messages(6)}")
        Thread.sleep(1000, 0)
      }

      // set hot/cold flag
      hot = hasPendingBatch
    }

    if (!hot) {
      // mark end
      state.worker.setEnded(true)
      state.worker.writer.close()
    }

    /** Returns true if pending batch found. */
    def hasPendingBatch: Boolean =
      try { state.worker.iterator.hasNext }
      catch { case e: Throwable => false }

    hasRemainingBatch
    while (!state.worker.isStopped && !state.worker.isFinished && state.worker.pending.size < 1) {
      // wait until an id is pending or the worker has finished
      Thread.sleep(1000, 0)
    }
    if (state.worker.isFinished) {
      state.setParallelism(state.p.toInt)
      Await.result(state.pendingFuture, Duration(5000L, TimeUnit.MILLISECONDS))
      Await.result(state.finalFuture, Duration(5000L, TimeUnit.MILLISECONDS))

      // write manifest
      val manifest = if (state.bytes > 0) {
        s"${messages(4)}${new java.io.File(state.inputPath).getCanonicalPath}${messages(0)}${new java.io.File(state.outputPath).getCanonicalPath}${messages(9)}"
      } else {
        ""
      }

      // write report
      System.out.println(s"${messages(10)}${state.label}${messages(3)}${if (state.debug) messages(2) else ""}${messages(11)}${state.rows} ${if (state.debug) messages(12) else ""}${messages(5)}${state.bytes}${messages(8)}$manifest${messages(1)}")
    }

    def hasRemainingBatch =
      try { state.worker.iterator.hasNext }
      catch { case e: Throwable => false }

  }

}
