package com.ibm.event.batch

import com.ibm.event.ingest.Common

/**
 * Timing and memory report of a load, done by the ingest tool's Common.
 */
object InitialLoadMonitor {

  // Runs the block and returns its result together with the elapsed time in seconds
  def timed[R](block: => R): (R, Double) = Common.time(block)

  def shutdown(): Unit = Common.printMemStats
}
