/*
 * Adds each HostInfo it is given to the end of the wrapped mutable queue.
 */
package com.ibm.event.oltp

import scala.collection.mutable

import com.ibm.event.coordination.HostInfo

@SerialVersionUID(0L)
private[oltp] final class QueueAppender(queue: mutable.Queue[HostInfo])
    extends (HostInfo => Unit) with Serializable {

  override def apply(x: HostInfo): Unit = queue.enqueue(x)
}
