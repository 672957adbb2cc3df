package com.ibm.event.loader

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A function to offer a value to a queue.
 *
 * @param queue - the queue to be offered a value.
 */
@SerialVersionUID(0L)
final class QueueOffer(queue : ConcurrentLinkedQueue[Int]) extends Function1[Int, Boolean] with Serializable {

    def apply(result : Int) : Boolean = queue.offer(result)
}
