/*
 * Adds each given index to the shared concurrent queue and returns the result of offer.
 */
package com.ibm.event.bench

import java.util.concurrent.ConcurrentLinkedQueue

class EnqueueInt(queue: ConcurrentLinkedQueue[Int]) extends ((Int) => Boolean) with Serializable {
  override def apply(i: Int): Boolean = queue.offer(i)
}
