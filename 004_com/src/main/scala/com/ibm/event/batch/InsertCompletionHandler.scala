/*
 * Handles the completion of one insert future: a success or a failure adds the batch's row count
 * to the matching total, lowers pendingCount and raises finishedCount. Handlers share these IntRef
 * cells, so every update runs under a lock on TableLoader.instance. Afterwards the future's slot
 * in futures is set to null and its index is queued on completedSlots.
 */
package com.ibm.event.batch

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Future
import scala.runtime.IntRef
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import com.ibm.event.oltp.InsertResult

private object InsertCompletionHandler {

  private val mask = Seq(108, 6, 27, 66, 74, 114, 126)

  // message texts, stored in masked form
  val messages: Array[String] =
    // Two unpacked groups are joined into one array; failure uses entries 0, 1 and 3, success uses
    // 2 and 4.
    MaskedText.unmaskAll("", 26, 35, mask) ++ MaskedText.unmaskAll("", 31, 113, mask)
}

/**
 * implements the call-back function which is called on completion of an insert future
 */
@SerialVersionUID(0L)
protected final class InsertCompletionHandler(verbose: Boolean, successRows: IntRef, failedRows: IntRef,
    futures: Array[Future[InsertResult]], completedSlots: ConcurrentLinkedQueue[Int], pendingCount: IntRef,
    finishedCount: IntRef, index: Int, rows: IndexedSeq[Row[_]])
    extends ((Try[InsertResult]) => Unit) with Serializable {

  import InsertCompletionHandler._

  def onComplete(t: Try[InsertResult]) {
    t match {
      case Success(_) => {
        TableLoader.instance.synchronized {
          // Each success counts its whole batch, e.g. 500 rows add 500, and moves one future from
          // pending to finished, so their sum stays the same.
          successRows.elem += rows.size
          pendingCount.elem -= 1
          finishedCount.elem += 1
          if (verbose)
            println(s"${messages(2)}${pendingCount.elem}${messages(4)}${finishedCount.elem}")
        }
        // clear data for GC
        futures(index) = null
        completedSlots.offer(index)
      }
      case Failure(t) => {
        // The failure is printed even when verbose is off, and outside the lock.
        println(s"${messages(1)}$t")
        TableLoader.instance.synchronized {
          failedRows.elem += rows.size
          pendingCount.elem -= 1
          finishedCount.elem += 1
          if (verbose)
            println(s"${messages(0)}${pendingCount.elem}${messages(3)}${finishedCount.elem}")
        }
        // clear data for GC
        futures(index) = null
        completedSlots.offer(index)
      }
    }
  }

  @Override
  def apply(t: Try[InsertResult]): Unit = onComplete(t)
}
