/*
 * Fills slot i of the cursor array with a DataCursor for partition i, built from the source's
 * owner, topic and three keys.
 */
package com.ibm.event.coordination

final class EntryArrayLoader(private val source: EntrySource, private val entries: Array[Cursor])
    extends (Int => Unit) {

  override def apply(i: Int): Unit =
    // i must lie within the array's bounds, and any cursor already in that slot is replaced.
    entries(i) = new DataCursor(source.owner,
                                source.topic,
                                i,
                                source.key,
                                source.secondaryKey,
                                source.tertiaryKey)

}
