/*
 * Passes each handle and row buffer pair to the owner's flushEntry, one pair per call.
 */
package com.ibm.event.oltp

import com.ibm.event.api.EventHandle

@SerialVersionUID(0L)
private[oltp] final class TupleConsumer(owner: IngestBuffer)
    extends (((EventHandle, RowBuffer)) => Unit) with Serializable {

  override def apply(x: (EventHandle, RowBuffer)): Unit =
    owner.flushEntry(x._1, x._2)
}
