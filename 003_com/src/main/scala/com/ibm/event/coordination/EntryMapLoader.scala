/*
 * Builds a DataCursor for partition i and stores its collected records in the map under the
 * cursor's own partition index, replacing any earlier entry for that index.
 */
package com.ibm.event.coordination

import scala.collection.mutable.Map

final class EntryMapLoader(private val source: EntrySource, private val entries: Map[Int, Any])
    extends (Int => Unit) {

  override def apply(i: Int): Unit = {
    val cursor =
      new DataCursor(source.owner, source.topic, i, source.key, source.secondaryKey, source.tertiaryKey)
    entries(cursor.getPartitionIndex) = cursor.collectRecords
  }

}
