/*
 * Sums per-task Long results into one running total, serializable for Spark.
 */
package com.ibm.event.rollup

class ResultMerger extends ((Long, Long) => Long) with Serializable {
  override def apply(total: Long, result: Long): Long = total + result
}
