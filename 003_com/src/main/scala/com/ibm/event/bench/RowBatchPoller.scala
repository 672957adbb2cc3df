/*
 * Takes the next pending key from the owner's row context and returns that key's cached rows,
 * removing the cache entry. It returns an empty sequence when no key is pending, and the Int
 * argument is ignored.
 */
package com.ibm.event.bench

import org.apache.spark.sql.Row

final class RowBatchPoller(
  owner: IngestState
  ) extends (Int => IndexedSeq[Row]) with Serializable
{
  def pollRows(i: Int): IndexedSeq[Row] =
    if (owner.rowsContext.pending.isEmpty) {
      IndexedSeq()
    } else {
      val key = owner.rowsContext.pending.poll()
      val rows = owner.rowsContext.rowCache(key)
      // Dropping the entry after reading it keeps the cache from holding batches that were already
      // handed out.
      owner.rowsContext.rowCache.remove(key)
      rows
    }
  def apply(i: Int): IndexedSeq[Row] = pollRows(i)
}
