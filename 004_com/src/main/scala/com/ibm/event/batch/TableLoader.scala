/*
 * Loads CSV data into a table through an EventContext and reports throughput. runBenchmark
 * prepares a LoadJob, puts one empty row array per thread into a recycle queue, then runs a timed
 * ProducerTask that shares the future slots, queues and IntRef counters. insertBatch starts an
 * asynchronous insert whose callback updates those counters under the TableLoader monitor, returns
 * the rows to the recycle queue and clears the slot. After the remaining futures complete, the job
 * is finished and totals are printed.
 */
package com.ibm.event.batch

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.mutable.ListBuffer
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.EventSession
import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.EventContext

/**
 * A utility for loading .csv files into a database table from Spark.
 */
object TableLoader {

  /**
   * List all CSV files in a directory.
   */
  private def listDataFiles(location: String): List[File] = {
    // Returns an empty list when the path is missing or is not a directory; the listing is not
    // recursive, and the suffix test is case-sensitive, so "a.CSV" is skipped.
    new File(location) match {
      case dir if dir.exists && dir.isDirectory =>
        dir.listFiles
           .filter(file => file.isFile && file.getName.endsWith(".csv"))
           .toList
      case _ => List[File]()
    }
  }

  /**
   * Insert a batch of Rows to the database 
   * 
   * @param rows           A sequence of database rows (`IndexedSeq[Row]`).
   * @param context        The current EventContext.
   * @param verbose        If `true` some progress information is printed.
   * @param runningThreads A box holding the number of currently running
   *                       (= unfinished) inserts.
   *                       
   */
  def insertBatch(insertIndex: Int, schema: ResolvedTableSchema,
    rows: IndexedSeq[Row], context: EventContext, verbose: Boolean,
    insertCounter: scala.runtime.IntRef, queuedInrements: scala.runtime.IntRef,
    futures: Array[Future[_]], recycleQueue: ConcurrentLinkedQueue[Array[Row]],
    runningThreads: scala.runtime.IntRef, batchC: scala.runtime.IntRef): Unit = {
    
    if (verbose) println(messages(0))
    
    // insertIndex must lie in 0 until futures.length; the slot is overwritten without checking
    // whether it still holds a running future.
    futures(insertIndex) = context.batchInsertAsync(schema, rows)
    
    // This and the callback blocks all lock the TableLoader object, so every counter change in
    // this method is serialized on one monitor.
    synchronized {
      runningThreads.elem += 1 
    }
    
    // callback method
    import scala.util.{Failure, Success}
    import scala.concurrent.ExecutionContext.Implicits.global
    
    futures(insertIndex).onComplete { 
      case Success(results) => 
        synchronized {
          insertCounter.elem += rows.size
        }
        // The rows are copied into an array and queued for reuse, which makes one more buffer
        // available in the recycle queue.
        if (!recycleQueue.offer(rows.asInstanceOf[IndexedSeq[Row]].toArray[Row])) {
          throw new RuntimeException(messages(11)) 
        }
        if (verbose) {
          print("\r" + messages(13)
              .format(insertCounter.elem,
                  queuedInrements.elem,
                  recycleQueue.size,
                  batchC.elem))
        }
        synchronized { 
          runningThreads.elem -= 1 
        }
        // Clearing the slot lets the wait in runBenchmark skip it; a slot that is already null
        // when that wait runs is not awaited.
        futures(insertIndex) = null
        
      case Failure(e) => 
        // give the buffer and the slot back, as after a success
        recycleQueue.offer(rows.asInstanceOf[IndexedSeq[Row]].toArray[Row])
        synchronized { 
          runningThreads.elem -= 1 
        }
        futures(insertIndex) = null
        // An exception thrown inside onComplete is reported by the global execution context; it
        // does not reach the caller of insertBatch.
        throw e // re-throw
    }
  }
  
  /**
   * Run the benchmark with specified configuration
   */
  def runBenchmark(context: EventContext,
      tableName: String,
      dataDirectory: String,
      isFileNameTimestamped: String,
      delimiter: Char,
      threads: Int,
      batchSize: Int,
      isVerbose: Boolean,
      isDryRun: Boolean): Unit = {
    
    val table = context.getTable(tableName)
    println(StringContext(messages(16), messages(6), messages(9)).s(tableName, dataDirectory))
    
    println(messages(1) + dataDirectory)
    
    val futures = new Array[Future[_]](threads)
    val recycleQueue = new ConcurrentLinkedQueue[Array[Row]]
    val preparedBatches = new ConcurrentLinkedQueue[Future[IndexedSeq[Row]]]

    val insertCounter = scala.runtime.IntRef.create(0)
    val queuedInrements = scala.runtime.IntRef.create(0)
    val runningThreads = scala.runtime.IntRef.create(0)
    val batchC = scala.runtime.IntRef.create(0)

    val insertJob = new LoadJob(dataDirectory,
      isFileNameTimestamped,
      delimiter,
      batchSize,
      table.schema,
      isDryRun)
    
    println(StringContext(messages(14), messages(11), "").s(dataDirectory, insertJob.estimate))
    
    insertJob.prepare()

    // initialize the recycle queue
    for (_ <- 0 to (threads - 1)) {
      // Builds one empty buffer per thread, so threads = 4 yields four arrays; threads of zero or
      // less yields none.
      val b: Array[Row] = Array()
      recycleQueue.add(b)
    }

    val prod = InitialLoadMonitor.timed {
      new ProducerTask(
          context,
          isVerbose,
          table,
          insertCounter,
          queuedInrements,
          futures,
          recycleQueue,
          preparedBatches,
          runningThreads,
          insertJob,
          batchC,
          threads)()
    }

    // The second element of the timed result is used as the production time in the figures printed
    // below.
    val tProduce = prod._2

    // Await.ready returns once a future completes, whether it succeeded or failed, so a failed
    // insert does not stop this wait.
    futures.foreach { x => if (x != null) Await.ready(x, Duration.Inf) }
    
    insertJob.finish
    System.gc()
    
    // print the results
    println(messages(12).format(tProduce))
    println(StringContext(messages(7), messages(15), messages(13), messages(8), "")
           .s(tableName,
              dataDirectory,
              insertCounter.elem,
              queuedInrements.elem))
    println(messages(17).format(insertCounter.elem / tProduce / 1000000) + messages(10))

    InitialLoadMonitor.shutdown()
  }

  
  def loadFiles(session: EventSession,
      tableName: String,
      dataFiles: Array[String]): Unit = {
    
    // The directory listed is the one named by tableName; dataFiles are added to the Spark context
    // only when that directory holds at least one CSV file.
    val fileList = listDataFiles(tableName)
    
    println(messages(5))
    
    fileList.foreach(x => println(x))
    
    if (fileList.length > 0) {
      dataFiles foreach { x =>
        session.sparkContext.addFile(x)
      }
      
      fileList foreach { file =>
        // Only the file name is passed, not its directory path.
        session.loadEventTableAsync(file.getName)
      }
    }
  }
  
  /**
   * Show the loaded results
   */
  def showTable(context: EventContext, session: EventSession, tableName: String): Unit = {
    
    // This call sits outside the try, so any exception it raises propagates, while failures inside
    // the try are printed and swallowed.
    context.getTable(tableName)
    
    try {
      println(messages(4) + tableName)
      val df = session.loadEventTable(tableName)
      // Registers the view under the table's own name, so the query built on the next line can
      // refer to it by that name.
      df.createOrReplaceTempView(tableName)
      session.sql(messages(3) + tableName).show
    } catch {
      case e: Exception =>
        println(messages(2) + tableName)
        e.printStackTrace
    }
  }

  // -- configuration options ------------------------------------------------

  def getDelimiter: Char = ','

  def getThreads: Int = 1

  def getBatchSize: Int = 10000

  def isVerbose = false

  def isDryRun = false

   
  // message texts, stored XOR-encoded in two length-prefixed blocks
  private val messages: Array[String] = {
    val keys = Array(33, 15, 35, 113, 99, 5, 15)

    // Decodes each char as char ^ (seed ^ keys(j % 7)); the first segment's length is given by
    // firstLength.
    def decode(encoded: String, firstLength: Int, seed: Int): List[String] = {
      val decoded = new ListBuffer[String]
      var length = firstLength
      var index = 0
      var more = true
      while (more) {
        val chars = encoded.substring(index, index + length).toCharArray
        for (j <- chars.indices) {
          chars(j) = (chars(j) ^ (seed ^ keys(j % 7))).toChar
        }
        decoded += new String(chars).intern()
        index += length
        if (index < encoded.length) {
          length = encoded.charAt(index)
          index += 1
        } else {
          more = false
        }
      }
      decoded.toList
    }

    (decode("", 22, 101) ++ decode("", 21, 123)).toArray
  }
}
