/*
 * Formats one pool entry, a host and port key with its queue of handles, as a status string
 * holding the key and the queue's size.
 */
package com.ibm.event.oltp

import scala.collection.mutable

import com.ibm.event.api.EventHandle

@SerialVersionUID(0L)
final class QueueStatusFormatter
    extends ((((String, Int), mutable.Queue[EventHandle])) => String) with Serializable {

  override def apply(x: ((String, Int), mutable.Queue[EventHandle])): String = x match {
    case (key, queue) =>
      // The labels go in the order 1, 0, 2: label 1 before the key, label 0 between key and size,
      // label 2 last.
      new StringContext(QueueStatusFormatter.labels(1), QueueStatusFormatter.labels(0),
        QueueStatusFormatter.labels(2)).s(key, queue.size)
  }
}

object QueueStatusFormatter {

  private val labels = {
    val labels = new Array[String](3)
    labels(0) = ""
    labels(1) = ""
    labels(2) = ""
    labels
  }
}
