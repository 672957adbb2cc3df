package com.ibm.event.bench

import com.ibm.event.ingest.Common

/**
 * Timing and memory report of a benchmark run, done by the ingest tool's Common.
 */
object CharsetHolder {

  // Runs the block and returns its result together with the elapsed time in seconds
  def execute[T](block: => T): (T, Double) = Common.time(block)

  def finish(): Unit = Common.printMemStats
}
