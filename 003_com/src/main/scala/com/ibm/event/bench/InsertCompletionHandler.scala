/*
 * Callback run when one batched insert future completes. Under the DataLoader monitor it counts
 * the whole batch as succeeded or failed, decrements remaining and increments done. It then nulls
 * its slot in the shared futures array and offers the slot index to completedQueue, which tells
 * the queue's reader which slot finished. Messages come from a string table restored once in the
 * companion.
 */
package com.ibm.event.bench

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Future
import scala.runtime.IntRef
import scala.util.{Failure, Success, Try}

import com.ibm.event.oltp.InsertResult

import InsertCompletionHandler.strings

/**
 * InsertCompletionHandler implements the action to take when an insert future completes.
 * The counters are shared with the code that issued the inserts.
 */
class InsertCompletionHandler(
    private val verbose: Boolean,
    private val successCount: IntRef,
    private val failureCount: IntRef,
    private val futures: Array[Future[InsertResult]],
    private val completedQueue: ConcurrentLinkedQueue[Int],
    private val remaining: IntRef,
    private val done: IntRef,
    private val index: Int,
    private val items: IndexedSeq[_])
  extends ((Try[InsertResult]) => Unit) with Serializable {

  def onComplete(t: Try[InsertResult]): Unit = {
    t match {
      case Success(_) =>
        // One lock groups the counter updates so remaining and done move together; a 500-item
        // batch adds 500 to successCount, remaining 3 becomes 2, and done 7 becomes 8.
        DataLoader.synchronized {
          this.successCount.elem += this.items.size
          this.remaining.elem -= 1
          this.done.elem += 1

          if (this.verbose) {
            println(new StringContext(strings(4), strings(3), "").s(remaining.elem, done.elem))
          }
        }

        // drop the reference to the completed future
        this.futures(this.index) = null
        // The slot is nulled before its index is queued, so a reader taking the index sees the
        // cleared slot.
        completedQueue.offer(this.index)

      case Failure(e) =>
        // The error is printed outside the lock; otherwise this path mirrors success, using
        // failureCount.
        println(new StringContext(strings(0), "").s(e))

        DataLoader.synchronized {
          this.failureCount.elem += this.items.size
          this.remaining.elem -= 1
          this.done.elem += 1

          if (this.verbose) {
            println(new StringContext(strings(1), strings(2), "").s(remaining.elem, done.elem))
          }
        }

        // drop the reference to the failed future
        this.futures(this.index) = null
        completedQueue.offer(this.index)
    }
  }

  override def apply(t: Try[InsertResult]): Unit = onComplete(t)
}

object InsertCompletionHandler {
  private val mask = Array(60, 40, 54, 114, 53, 95, 108)

  /** Restores length-prefixed chunks of the encoded data with the given key. */
  private def decode(data: String, firstLength: Int, key: Int): Array[String] = {
    val parts = scala.collection.mutable.ArrayBuffer[String]()
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = data.substring(start, start + length).toCharArray
      for (k <- chars.indices) {
        chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
      }
      parts += new String(chars).intern()
      start += length
      if (start < data.length) {
        length = data.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
    parts.toArray
  }

  /**
   * Both decoded tables are joined, and the first one's entries keep the lower indices.
   */
  private val strings: Array[String] = decode("", 21, 63) ++ decode("", 30, 113)
}
