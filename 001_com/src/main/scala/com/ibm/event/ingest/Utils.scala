package com.ibm.event.ingest

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import com.ibm.event.EventException
import com.ibm.event.oltp.EventContext

object Utils {

  /**
   * Converts a CSV file into batches of rows (Converter) and inserts them into a table, up to
   * parallelism batches at a time. Lines that do not convert go to the failed-rows directory.
   */
  def ingest(context: EventContext, tableName: String, fileName: String, failedRowsDir: String,
             separator: Char, parallelism: Int, rowsPerBatch: Int, verbose: Boolean): Unit = {
    val table = context.getTable(tableName)
    val converter = new Converter(fileName, failedRowsDir, separator, rowsPerBatch, table.schema)
    converter.startReadingInFile
    var insertedRows = 0L
    var failedInserts = 0
    while (!converter.isConversionFullyConsumed) {
      val batches = converter.getNextConvertedBatches(parallelism)
      if (batches.isEmpty) {
        Thread.sleep(10)
      }
      batches.map(batch => (batch.size, context.batchInsertAsync(table, batch))).foreach {
        case (size, future) =>
          val result = Await.result(future, Duration.Inf)
          if (result.failed()) {
            failedInserts += 1
            println(s"Insert of $size rows failed: $result")
          } else {
            insertedRows += size
          }
          if (verbose) println(s"$insertedRows rows inserted")
      }
    }
    println(s"Inserted $insertedRows rows into $tableName; ${converter.getFailedToReadRows} lines " +
      s"could not be read (see ${converter.failedRowsFileName})")
    if (failedInserts > 0) {
      throw new EventException(s"$failedInserts batches of rows could not be inserted")
    }
  }
}
