/*
 * Writes buffer element i to target slot prefix.size + i, so the buffer lands after the prefix
 * slots; with a prefix of size 2, index 0 goes to slot 2.
 */
package org.apache.spark.sql.ibm.event

import scala.collection.mutable.ArrayBuffer

@SerialVersionUID(0L)
final class BufferCopier(prefix: Seq[Any],
                         buffer: ArrayBuffer[Any],
                         target: Array[Any])
    extends (Int => Unit) with Serializable {

  override def apply(i: Int): Unit =
    target(prefix.size + i) = buffer(i)
}
