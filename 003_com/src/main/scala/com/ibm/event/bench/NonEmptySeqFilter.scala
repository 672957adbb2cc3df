/*
 * A serializable predicate that keeps only non-empty row sequences, e.g. dropping empty partition
 * batches before further processing.
 */
package com.ibm.event.bench

import org.apache.spark.sql.Row

import scala.collection.IndexedSeq

final class NonEmptySeqFilter(worker: PartitionWorker) extends (IndexedSeq[Row] => Boolean) with
  Serializable {

  def isNonEmptySeq(seq: IndexedSeq[Row]): Boolean = !seq.isEmpty

  def apply(seq: IndexedSeq[Row]): Boolean = isNonEmptySeq(seq)
}
