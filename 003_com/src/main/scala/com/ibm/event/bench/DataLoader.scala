/*
 * Drives bulk loading into event tables for a benchmark tool: it runs SQL files from a directory
 * against tables registered as temp views, previews a table, and times a batch insert with a cap
 * on concurrent inserts. In runBenchmark an IngestState yields row batches, and a queue of free
 * slot ids limits how many asynchronous inserts are outstanding. Each insert's completion callback
 * updates the counters under the DataLoader object's lock and hands its slot back. The remaining
 * futures are awaited before the totals and a rate are printed.
 */
package com.ibm.event.bench

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration._

import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.EventSession

import com.ibm.event.EventException
import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.EventContext

object DataLoader {

  private val messages = MessageBundle[DataLoader.type]()

  def isDryRun: Boolean = false

  /**
   * Every named table becomes a temp view before any file runs, so each file's SQL can refer to
   * the tables by name. Files run in listing order, and each result is collected so the statement
   * is executed. With no files, only the header is printed.
   */
  def loadFromDirectory(session: EventSession, path: String, tableNames: Array[String]): Unit = {
    val files = listInputFiles(path)
    println(messages(17))
    files foreach {
      case f: File => println(f.getCanonicalPath)
    }
    if (files.length > 0) {
      tableNames foreach { case tableName =>
        session.loadEventTable(tableName).createOrReplaceTempView(tableName)
      }
      files foreach {
        case inputFile =>
          session.sqlFile(inputFile.getAbsolutePath).collect()
      }
    }
  }

  def previewTable(context: EventContext, session: EventSession, tableName: String): Unit = {
    // This lookup sits outside the try, so a failure here propagates instead of being reported
    // with the table name.
    context.getTable(tableName)
    try {
      println(s"${messages(12)}$tableName")
      session.loadEventTable(tableName).createOrReplaceTempView(tableName)
      session.sql(s"${messages(6)}$tableName").show()
    } catch {
      case e: Exception =>
        println(s"${messages(2)}$tableName")
        e.printStackTrace()
    }
  }

  def runBenchmark(context: EventContext, tableName: String, dataDir: String, suffix: String,
      sep: Char = ',', batches: Int = 1, batchSize: Int = 10000, verbose: Boolean = false,
      useCache: Boolean = false): Unit = {

    // table meta data and reader options
    val table = context.getTable(tableName)
    println(s"${messages(10)}$tableName${messages(15)}$dataDir${messages(8)}")
    println(s"${messages(1)}$dataDir")

    // status variables
    var inserted = 0
    var errors = 0

    // status variables (synchronized)
    val futures = new Array[Future[Int]](batches)
    // Holds the slot ids that are free for a new insert. It is seeded with 0 up to batches - 1, so
    // batches = 4 allows at most four outstanding inserts.
    val completed = new ConcurrentLinkedQueue[Int]
    val pendingBatches = new ConcurrentLinkedQueue[IndexedSeq[Row]]
    var inFlight = 0

    // ingest (read parquet and insert batch)
    val state = new IngestState(dataDir, suffix, sep, batchSize, table.schema, useCache)
    println(s"${messages(4)}$dataDir${messages(9)}${state.estimate}")

    // start hot: read raw data into memory, create partitions
    state.prepare()

    // number of finished batches
    var done = 0

    // queue free worker ids
    (0 to batches - 1) foreach { completed.add(_) }

    // submit one batch asynchronously on the given slot
    def insertBatch(
        id: Int, table: ResolvedTableSchema, item: IndexedSeq[Row],
        worker: EventContext, verbose: Boolean): Unit = {

      if (verbose) {
        println(messages(5))
      }

      // submit batch
      futures(id) = worker.batchInsertAsync(table, item)
        .map(r => if (r.failed()) throw new EventException(r.toString) else item.size)

      this.synchronized {
        inFlight += 1
      }

      // asynchronous callback
      futures(id) onComplete {
        case result =>
          this.synchronized {
            inFlight -= 1
          }
          try result match {
            case util.Failure(ex) =>
              this.synchronized {
                errors += 1
              }
              if (verbose) {
                System.err.println(ex.toString)
              } else {
                // Without verbose, the failure is rethrown inside the callback, but the finally
                // block below still counts the batch as done.
                throw ex
              }
            case util.Success(rows) =>
              this.synchronized {
                inserted += rows
              }
              if (verbose) {
                System.err.println(s"${id + 1} ${messages(14)}$inserted ${messages(16)}$rows")
              } else {
                print(".")
                Console.flush()
              }
          } finally {
            // the slot is free again, also after a failed batch
            this.synchronized {
              done += 1
            }
            // Returning the slot in finally frees it even after a failed batch, so the producer
            // loop cannot stall waiting for a slot that never comes back.
            completed.add(id)
          }
      }
    }

    // grab a free connection from the pool
    val (_, elapsed) = CharsetHolder.execute {
      while (!state.isFinished) {
        // When no slot is free, the loop checks again after a millisecond instead of blocking.
        if (completed.isEmpty) {
          Thread.sleep(1)
        } else {
          // grab the next batch
          val item = state.next()
          pendingBatches.add(item)

          insertBatch(completed.poll(), table, item, context, verbose)
        }
      }
    }

    // Slots are reused, so each entry holds only the latest future submitted on that slot. Unused
    // slots stay null and are skipped, and each wait is bounded at one hour.
    futures filter (_ != null) foreach { future =>
      import scala.concurrent.Await
      Await.result(future, Duration(1, scala.concurrent.duration.HOURS))
    }

    // clean up
    state.finish
    System.gc()
    println(messages(7) format elapsed)
    println(s"${messages(14)}$tableName${messages(16)}$dataDir${messages(3)}$inserted${messages(0)}${state.partitions}")
    val rate = inserted / elapsed
    println(s"${messages(11) format (rate / 1000000)}${messages(13)}")
    CharsetHolder.finish()
  }

  private def listInputFiles(path: String): List[File] = {
    val dir = new java.io.File(path)
    // A missing path or a non-directory gives an empty list, and subdirectories are filtered out.
    if (!dir.exists || !dir.isDirectory) {
      List[File]()
    } else {
      dir.listFiles.filter {
        case f: File => f.isFile
      }.toList
    }
  }

}
