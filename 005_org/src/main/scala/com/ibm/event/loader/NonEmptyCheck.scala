/*
 * Predicate that keeps only pages holding at least one row.
 */
package com.ibm.event.loader

import org.apache.spark.sql.Row

  class NonEmptyCheck extends (IndexedSeq[Row] => Boolean) with Serializable {
    def apply(seq: IndexedSeq[Row]): Boolean = !seq.isEmpty
  }
