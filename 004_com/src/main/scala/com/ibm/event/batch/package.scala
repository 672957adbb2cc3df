package com.ibm.event

package object batch {

  /** The input of a load: the benchmark's reader of a directory of delimited files. */
  type LoadJob = com.ibm.event.bench.IngestState
}
