package com.ibm.event

import org.apache.spark.sql.Row

package object loader {

  /** A page of converted rows of an input file. */
  type FileChunk = IndexedSeq[Row]

  // The loader's steps are the benchmark's (com.ibm.event.bench), under the loader's names.
  type FileLogger = com.ibm.event.bench.PrintFileName
  type TableSelector = com.ibm.event.bench.RegisterTempView
  type FileIngester = com.ibm.event.bench.ExecuteSqlFile
  type FutureAwaiter = com.ibm.event.bench.AwaitResult
  type BatchCallback = com.ibm.event.bench.InsertCompletionHandler
}
