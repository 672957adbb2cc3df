/*
 * Loads delimited files into event tables and shows table contents through Spark SQL.
 * loadDirectory lists matching files, selects the given tables, then hands each file to a
 * FileIngester. loadFiles runs the load for one file. A ChunkedFileReader parses the file into
 * chunks, and a timed ResultDrainTask drives the inserts. insertBatch starts each asynchronous
 * batch insert in a per-thread slot and attaches a callback. Row and batch counts are IntRef boxes
 * that the drain task, insertBatch and the callbacks all share; loadFiles reads them only after
 * every slot's future has been awaited.
 */
package com.ibm.event.loader

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.runtime.IntRef

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.{EventContext, InsertResult}
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.EventSession

/**
 * loads delimited files into event tables
 */
object LoaderCore {

  /**
   * Fixed defaults: comma separator, one thread, at most 10000 pending batches, and quiet output.
   */
  def getSeparator: Char = ','

  def getThreadCount: Int = 1

  def getMaxPendingBatches: Int = 10000

  def isVerbose: Boolean = false

  /**
   * load all matching files in a directory
   */
  def loadDirectory(session: EventSession, inputDir: String, tables: Array[String]): Unit = {
    // A path that is missing or is not a directory gives an empty list, so nothing is logged or
    // loaded.
    val filesInDir = listCsvFiles(inputDir)
    println(LoaderCore.strings(3))
    filesInDir.foreach(new FileLogger)

    // Tables are selected only when at least one file matched; each file is then ingested in list
    // order.
    if(filesInDir.length > 0) {
      tables.foreach(new TableSelector(session))
      filesInDir.foreach(new FileIngester(session))
    }
  }

  /**
   * show the contents of a table
   *
   */
  def showTable(context: EventContext, session: EventSession, tableName: String): Unit = {
    // This lookup sits outside the try, so any exception it throws reaches the caller.
    context.getTable(tableName)
    try {
      println(LoaderCore.strings(14) + tableName)
      // Registers the table as a temp view under its own name so the SQL that follows can refer to
      // it.
      session.loadEventTable(tableName).createOrReplaceTempView(tableName)
      session.sql(LoaderCore.strings(4) + tableName).show()
    }
    catch {
      // Failures are printed rather than rethrown, so the caller carries on.
      case e: Exception => println(LoaderCore.strings(0) + tableName)
      e.printStackTrace()
    }
  }

  /**
   * load data from a file into a table
   */
  def loadFiles(context: EventContext,
                tableName: String,
                path: String,
                separator: Char,
                threads: Int,
                maxPendingBatches: Int,
                verbose: Boolean): Unit = {
    val table: ResolvedTableSchema = context.getTable(tableName)

    println(s"${LoaderCore.strings(9)}$tableName${LoaderCore.strings(2)}$path${LoaderCore.strings(12)}")
    println(LoaderCore.strings(1) + path)

    // rows and batches inserted so far
    val successfulRows = IntRef.create(0)
    // Mutable boxes let the drain task and the insert callbacks update counts that loadFiles reads
    // at the end.
    val successfulBatches = IntRef.create(0)

    val batchSequenceNumber = IntRef.create(0)

    // outstanding insert futures, one slot per thread
    val insertFutures = new Array[Future[InsertResult]](threads)

    // Shared with insertBatch and BatchCallback; QueueOffer below is applied to each value from 0
    // to threads-1.
    val jobQueue = new ConcurrentLinkedQueue[Int]()
    val parsedRowQueue = new ConcurrentLinkedQueue[FileChunk]

    // The reader is given the table schema and the pending-batch limit; parsing begins only at
    // startLoading, after rowCount has been printed.
    val fileReader = new ChunkedFileReader(path, separator, maxPendingBatches, table.schema)
    println(s"${LoaderCore.strings(11)}$path${LoaderCore.strings(7)}${fileReader.rowCount}")
    fileReader.startLoading()

    val threadSequenceNumber = IntRef.create(0)

    // fill the job queue, one entry per thread
    (0 to threads - 1).foreach(new QueueOffer(jobQueue))

    // process the input and measure the elapsed time
    val (_, totalTime) = FileChunkHelper.timeExecution(
  new ResultDrainTask(
    context,
    verbose,
    table,
    successfulRows,
    successfulBatches,
    insertFutures,
    jobQueue,
    parsedRowQueue,
    batchSequenceNumber,
    fileReader,
    threadSequenceNumber,
    threads
  )())

    // wait for any remaining async inserts to complete
    insertFutures.foreach(new FutureAwaiter)
    // Reached only after every slot's future has been awaited; then the reader is reset and a
    // collection is requested before the memory report.
    fileReader.reset()
    System.gc()

    println(LoaderCore.strings(5).format(totalTime))
    println(s"${LoaderCore.strings(13)}$tableName${LoaderCore.strings(17)}$path${LoaderCore.strings(8)}${successfulRows.elem}${LoaderCore.strings(6)}${successfulBatches.elem}")
    // Throughput is successful rows divided by totalTime and then by 1000000, formatted with a
    // decoded pattern.
    println(LoaderCore.strings(10).format(successfulRows.elem / totalTime / 1000000) + LoaderCore.strings(15))
    FileChunkHelper.printMemoryUsage()
  }

  private def listCsvFiles(inputDir: String): List[File] = {
    val dir = new File(inputDir)
    if (dir.exists && dir.isDirectory) {
      // Keeps the entries accepted by CsvFileFilter; File.listFiles gives no guaranteed order, so
      // files are not loaded in sorted order.
      dir.listFiles.filter(new CsvFileFilter).toList
    } else {
      List[File]()
    }
  }

  /**
   * Decoded once when LoaderCore initialises, into eighteen interned strings in order. It reads
   * length-prefixed chunks from two blocks and XORs each character with the block key and one of
   * seven rotating keys.
   */
  private val strings: Array[String] = {
  val decoded = new Array[String](18)
  var count = 0
  var source = ""
  var sourceLength = source.length
  var chunkLength = 40
  var position = -1
  val keys = Array(110, 48, 52, 94, 101, 89, 32)
  var key = 101
  var secondPass = false
  var done = false

  while (!done) {
    position += 1
    val chars = source.substring(position, position + chunkLength).toCharArray
    var index = 0
    while (index < chars.length) {
      chars(index) = (chars(index) ^ (key ^ keys(index % 7))).toChar
      index += 1
    }
    decoded(count) = new String(chars).intern
    count += 1
    position += chunkLength
    if (position < sourceLength) {
      chunkLength = source.charAt(position)
    } else if (secondPass) {
      done = true
    } else {
      // continue with the second encoded block
      source = ""
      sourceLength = source.length
      // The second block starts with its own chunk length and key; decoding ends when this block
      // runs out.
      chunkLength = 22
      position = -1
      key = 92
      secondPass = true
    }
  }
  decoded
  }

  /**
   * Stores the asynchronous insert future in slot partitionIndex, replacing any earlier one, so
   * loadFiles only awaits the latest future per slot. It then attaches a BatchCallback that holds
   * the shared counters, the job queue, the sequence counter and the rows.
   */
  def insertBatch(partitionIndex: Int,
                  table: ResolvedTableSchema,
                  rowsWithPartitioning: IndexedSeq[Row],
                  context: EventContext,
                  verbose: Boolean,
                  successfulRows: IntRef,
                  successfulBatches: IntRef,
                  insertFutures: Array[Future[InsertResult]],
                  jobQueue: ConcurrentLinkedQueue[Int],
                  failedBatches: IntRef,
                  batchSequenceNumber: IntRef): Unit = {
    // fire off batch insert asynchronously
    if (verbose) {
      println(LoaderCore.strings(16))
    }
    insertFutures(partitionIndex) = context.batchInsertAsync(table, rowsWithPartitioning)
    // Locks the LoaderCore object so that concurrent callers do not lose updates to the shared
    // counter.
    this.synchronized {
      failedBatches.elem = failedBatches.elem + 1
    }
    insertFutures(partitionIndex)
      .onComplete(new BatchCallback(verbose, successfulRows, successfulBatches, insertFutures, jobQueue, failedBatches, batchSequenceNumber, partitionIndex, rowsWithPartitioning))
  }
}
