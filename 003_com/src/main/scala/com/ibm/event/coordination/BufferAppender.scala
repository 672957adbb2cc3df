/*
 * Appends each record to the owning session's shared buffer and returns that same buffer, so
 * repeated calls accumulate in it.
 */
package com.ibm.event.coordination

import scala.collection.mutable.ArrayBuffer

import com.ibm.event.api.model.NamedRecord

final class BufferAppender(private val owner: ClusterSession)
    extends (NamedRecord => ArrayBuffer[NamedRecord]) {

  override def apply(b: NamedRecord): ArrayBuffer[NamedRecord] = owner.buffer += b

}
