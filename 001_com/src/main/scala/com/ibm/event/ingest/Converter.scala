package com.ibm.event.ingest

import java.io.{BufferedWriter, File, FileWriter}
import java.nio.charset.CodingErrorAction
import java.text.{ParseException, SimpleDateFormat}
import java.util.concurrent.{ArrayBlockingQueue, BlockingQueue, TimeUnit}

import scala.collection.JavaConversions._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}
import scala.io.{BufferedSource, Codec, Source}

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/**
  * Signify a data format error
  */
case class DataFormatException(private val message: String = "",
                               private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

/**
  * Signify inability to write to specified directory
  */
case class NoWritePermissionException(private val message: String = "",
                                      private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

/**
  * Signify that a data type in the schema is currently not supported
  */
case class UnsupportedDataTypeException(private val message: String = "",
                                        private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

/**
  * Converter converts csv file data into multiple batches of spark sql rows.
  *
  * @constructor create a new Converter object.
  * @param csvFile            name of the input csv file to be read and converted
  * @param failedRowsDir      directory where failed lines, if any, would be written to. It will
  *                           throw `NoWritePermissionException` exception during object
  *                           creation if the directory does not exist or does not have write
  *                           access permission.
  * @param csvSeparator       separator character used within the input csv file to delimit
  *                           between column values in a row
  * @param linesPerBatch      number of lines from the csv file to be converted into each batch
  * @param batchColumns       schema (StructField(s)) for creating the batch rows
  * @param color              colored console output
  */
class Converter(csvFile: String,
                failedRowsDir: String,
                csvSeparator: Char,
                linesPerBatch: Int,
                batchColumns: StructType,
                color: Boolean = false) {
  // Total number of rows in the input file that failed conversion and have been written to the
  // failed rows file
  var totalFailedRows: Int = 0

  /**
   * The file names keep the input basename, e.g. csvFile "/data/in.csv" with failedRowsDir "/tmp"
   * gives "/tmp/in.csv.FAILEDROWS" and "/tmp/in.csv.DESCRIPTION".
   */
  val (failedRowsFileName, failedRowsDescFileName) = {
    val basename = csvFile.split(java.io.File.separatorChar).last
    val failedRowsDirObject = new File(failedRowsDir)
    if (!failedRowsDirObject.exists() || !failedRowsDirObject.canWrite)
      throw NoWritePermissionException(s"Unable to write to directory $failedRowsDir for failed " +
        s"rows. Please specify a directory with write permission")
    (s"$failedRowsDir${java.io.File.separatorChar}$basename.FAILEDROWS",
      s"$failedRowsDir${java.io.File.separatorChar}$basename.DESCRIPTION")
  }

  // Delete previous failed-rows files if they exist
  private def deleteFile(fileName: String): Unit = {
    val file = new File(fileName)
    if (file.exists()) {
      file.delete()
    }
  }
  // Must run before init starts the writers, because a writer appends when its file already
  // exists, and old failures would otherwise stay in front of the new ones.
  deleteFile(failedRowsFileName)
  private val failedRowsCache = BQueueReader.init

  deleteFile(failedRowsDescFileName)
  private val failedRowsDescCache = BQueueReader.init

  private var failedRowsWrite: Future[Boolean] = null
  private var failedRowsDescWrite: Future[Boolean] = null

  private var goodRows: Long = 0
  private var failedRows: Long = 0

  // Checked after the queues are created; linesPerBatch below 1 could not be grouped or stepped
  // through.
  if (linesPerBatch < 1)
    throw new IllegalArgumentException(s"Cannot have $linesPerBatch rows per batch")

  val supportedDataTypes = List(IntegerType, ByteType, FloatType, ShortType, DoubleType, BooleanType,
    LongType, StringType)

  /**
   * Any type outside supportedDataTypes, DateType included, makes construction fail here.
   */
  val illegalColumns = batchColumns.fields.filter(e => !supportedDataTypes.contains(e.dataType))

  private def getColDetails(field: StructField): String = {
    s"name=${field.name} type=${field.dataType} nullable=${field.nullable} metadata=${field.metadata}"
  }

  if (!illegalColumns.isEmpty) {
    throw UnsupportedDataTypeException("Found the following unsupported columns:\n" +
      (illegalColumns.map(field => getColDetails(field))).mkString("\n"))
  }

  private val reader = SimpleReader
  /**
   * Reads the start of the input file once to size how many batches are converted together.
   */
  private val dataConversionParallelism = Common.guessOptimalDataGenThreads(csvFile, linesPerBatch)

  def getDataConversionParallelism: Int = dataConversionParallelism
  def getSuccessfullyReadRows: Long = goodRows
  def getFailedToReadRows: Long = failedRows

  private def init: Unit = {
    reader.fileSource = Source.fromFile(new java.io.File(csvFile))(Common.codec)

    // The iterator will now have a sequence of sequence of lines read from the file, with the
    // internal sequence limited to a maximum of linesPerBatch entries; the outer sequence will
    // have at most dataConversionParallelism entries.
    reader.iterator = reader.fileSource.getLines.grouped(linesPerBatch).
      sliding(dataConversionParallelism, dataConversionParallelism)

    // reset state variables in SimpleReader
    reader.fileReadComplete = false

    failedRowsWrite = Future {
      BQueueWriter.startWritingBlockingQueue(failedRowsFileName, failedRowsCache)
      true
    }
    failedRowsDescWrite = Future {
      BQueueWriter.startWritingBlockingQueue(failedRowsDescFileName, failedRowsDescCache)
      true
    }
  }

  // Runs at construction, so the two writer futures occupy global execution-context threads from
  // then on.
  init

  /**
    * Returns the number of converted batches pending to be consumed and which are ready in
    * memory to be consumed immediately; does not include the number of batches in the input file
    * that are not yet converted and will be converted in the future.
    *
    */
  def getNumberOfBatchesReady: Int = reader.nextSetOfConvertedBatchSequenceNumbers.size

  /**
    * States if the data conversion has been fully consumed. This means that the entire
    * input csv file was read, all batches converted and the resulting batches
    * fully consumed by the caller of the getNextConvertedBatches method.
    *
    * @return boolean value which is true if the data conversion has been fully consumed
    */
  def isConversionFullyConsumed: Boolean = {
    // True only when the whole file has been read and no converted batch is waiting.
    reader.isFileComplete && reader.nextSetOfConvertedBatchSequenceNumbers.isEmpty
  }

  /**
   * Discards all converted batches not yet consumed; they cannot be recovered.
   */
  def clearConvertedBatches: Unit = {
    reader.sequencedBatchesMap.clear
    reader.nextSetOfConvertedBatchSequenceNumbers.clear
  }

  /**
    * Returns the next set of converted spark sql batches of rows. The number of batches is
    * limited to the value passed in as a parameter.
    * This method does not wait to return the full number of requested batches - it returns
    * whatever number of converted batches that is available at the time of the invocation,
    * limited to the number requested. Hence it could return an empty or single element
    * sequence even if a higher number of batches were requested. Repeated retries are needed to get
    * a specific number of batches.
    *
    * @param numberOfBatches the max number of batches to return
    * @return sequence of batches, one for each batch that was converted
    */
  def getNextConvertedBatches(numberOfBatches: Int = 1): List[IndexedSeq[Row]] = synchronized {
    // Not bothering about missing batches in the sequenceNumbers order in the returned
    // sequence, in case until those batches get converted eventually by reader.
    (for (index <- 1 to math.min(numberOfBatches,
        reader.nextSetOfConvertedBatchSequenceNumbers.size)) yield {
      // Guards against the queue being emptied after the count was taken, e.g. by
      // clearConvertedBatches; an empty batch is returned in that slot.
      if (reader.nextSetOfConvertedBatchSequenceNumbers.isEmpty)  {
        IndexedSeq[Row]()
      } else {
        val batchSeqNumber = reader.nextSetOfConvertedBatchSequenceNumbers.poll
        val batch = reader.sequencedBatchesMap(batchSeqNumber)
        // Each batch is handed out once; after removal resetConvertedBatchesPointer can no longer
        // replay it.
        reader.sequencedBatchesMap.remove(batchSeqNumber)
        batch
      }
    }).toList
  }

  /**
    * Starts reading in and converting the csv file previously specified into batches being
    * represented as sequence of spark sql rows.
    *
    */
  def startReadingInFile: Unit = {
    reader.fileReaderFuture = Future {
      reader.pauseReading = false
      val memPctThrottleThreshold: Double = 80
      // Any failure of hasNext is treated as the end of the file.
      var iteratorN = try reader.iterator.hasNext catch { case _: Throwable => false }
      while (!reader.pauseReading && iteratorN) {
        // Reading pauses while more than 80% of the max heap is in use, checking again every
        // second. The measure is a percentage of max heap, e.g. 800 MB used of 1000 MB gives 80.0,
        // which already throttles.
        if (Common.getPctMemInUse < memPctThrottleThreshold) {
          val batches = reader.iterator.next
          val numberOfBatches = batches.size
          // get a set of unique batch numbers and starting line numbers
          val batchNumbers: Seq[Int] = for (i <- 1 to numberOfBatches)
            yield reader.batchSequenceNumbers.next()
          val lineNumbers: Seq[Int] = for (i <- 1 to numberOfBatches)
            yield reader.lineSequenceNumber.next()
          // zip up the above two sequences and batches into triplets and process the conversion of
          // each triplet, and update relevant state
          lineNumbers.zip(batchNumbers).zip(batches).par.foreach(triplet => {
            val lineNumber = triplet._1._1
            val batchNumber = triplet._1._2
            val batch = triplet._2
            reader.sequencedBatchesMap.put(batchNumber,
              reader.convertBatch(lineNumber, batch, csvSeparator).toIndexedSeq)
          })
          // Batch numbers are queued only after every batch of the group is stored in the map, so
          // a number polled by getNextConvertedBatches always finds its batch. They are added in
          // ascending order.
          reader.nextSetOfConvertedBatchSequenceNumbers.addAll(seqAsJavaList(batchNumbers))
          this.synchronized {
            reader.numberOfBatchesRead += numberOfBatches
          }
        } else {
          println(s"Found memory usage in JVM of this application to be too high: " +
            s"${math.round(Common.getPctMemInUse)} % . Sleeping")
          Thread.sleep(1* 1000, 0)
        }
        iteratorN = try reader.iterator.hasNext catch { case _: Throwable => false }
      }
      // The source is closed only when the input is exhausted; after a pause it stays open so
      // reading can continue.
      if (!iteratorN) {
        reader.fileReadComplete = true
        reader.fileSource.close
      }
      iteratorN = try reader.iterator.hasNext catch { case _: Throwable => false }
      while (!reader.pauseReading && !reader.fileReadComplete &&
          reader.nextSetOfConvertedBatchSequenceNumbers.size < 1) {
        // no converted batches available yet, so wait a sec
        Thread.sleep(1* 1000, 0)
      }
      if (reader.fileReadComplete) {
        totalFailedRows = getFailedToReadRows.toInt
        // Each writer future only finishes after fileReadComplete is set above; if one takes
        // longer than 5 seconds, Await throws and this future fails before the summary is printed.
        Await.result(failedRowsDescWrite, Duration(5000, TimeUnit.MILLISECONDS))
        Await.result(failedRowsWrite, Duration(5000, TimeUnit.MILLISECONDS))

        System.out.println(s"Reading of $csvFile completed; " +
          s"${if (color) Console.MAGENTA else ""}successfully parsed rows = $goodRows " +
          s"${if (color) Console.RED else ""}failed rows = $failedRows ." +
          s"${if (failedRows > 0) {
            " See " + new File(failedRowsFileName).getCanonicalPath +
              " for the failed rows and " +
              new File(failedRowsDescFileName).getCanonicalPath + " for the description of each failure"
          } else ""}${Console.RESET}")
      }
    }
  }
  /*
   * Helper object that holds a blocking queue for writing to a file in
   * a separate writer thread.
   */
  private object BQueueReader {
    def init(csvHeader: String): BlockingQueue[String] = {
      // This overload places the header as the first entry, ahead of any failure lines.
      val blockingQueue = new ArrayBlockingQueue[String](1024)
      blockingQueue.put(csvHeader)
      blockingQueue
    }
    def init: BlockingQueue[String] = {
      // A bounded queue: once 10240 entries are waiting, append blocks the converting thread until
      // the writer takes one.
      new ArrayBlockingQueue[String](10240)
    }
    def append(blockingQueue: BlockingQueue[String], line: String) {
      // Each entry carries its own newline, so the writer writes entries unchanged.
      blockingQueue.put(s"$line\n")
    }
  }

  private object BQueueWriter {
    def startWritingBlockingQueue(fileName: String, blockingQueue: BlockingQueue[String]): Unit = {
      val file = new java.io.File(fileName)
      val append: Boolean = file.exists
      val writer = new BufferedWriter(new FileWriter(file, append))
      // The queue is polled one entry at a time until reading completes, then whatever is left is
      // drained in one go.
      while (!reader.fileReadComplete) {
        if (!blockingQueue.isEmpty()) {
          val buffer = blockingQueue.take()
          writer.write(buffer)
        }
        Thread.sleep(0, 100)
      }
      val remaining = new java.util.ArrayList[String]
      if (blockingQueue != null) blockingQueue.drainTo(remaining)
      (remaining.iterator()).foreach(e => writer.write(e))

      writer.close()
    }
  }

  /*
   * Component that reads csv files and converts batches of lines from it at a time
   */
  private object SimpleReader {
    /**
     * Decoding uses the Common codec, which replaces malformed or unmappable bytes instead of
     * failing.
     */
    implicit val codec = Common.codec

    // Stores the converted batches of spark sql Rows, indexed by their sequence numbers
    val sequencedBatchesMap
      = new java.util.concurrent.ConcurrentHashMap[Int, IndexedSeq[Row]]().withDefaultValue(IndexedSeq())

    // Offers sequencing numbers of the next set of converted batches in the sequence number order
    val nextSetOfConvertedBatchSequenceNumbers = new java.util.concurrent.ConcurrentLinkedQueue[Int]()

    /**
     * Both flags start true so that nothing reads or writes until init and startReadingInFile
     * reset them.
     */
    var pauseReading: Boolean = true
    var fileReadComplete: Boolean = true
    var numberOfBatchesRead: Int = 0
    var fileSource: BufferedSource = null
    var iterator: Iterator[String]#GroupedIterator[String]#GroupedIterator[Seq[String]] = null

    // generates sequence numbers for starting line numbers of batches
    val lineSequenceNumber = (1 to Int.MaxValue - 1 by linesPerBatch).iterator

    // generates sequence numbers for batches
    val batchSequenceNumbers = (1 to Int.MaxValue - 1).iterator

    var convertedBatchIterator: Iterator[IndexedSeq[Row]] = null
    var fileReaderFuture: Future[Unit] = null

    /**
      * Converts a batch of input lines to an IndexedSeq of spark sql Rows
      *
      * @param startingLineNumber the line number in the input file of the first line in the batch
      * @param batch the lines content of the batch
      * @param sep the column separator character for the fields within a line
      * @return the converted rows; rows that failed conversion are left out
      */
    def convertBatch(startingLineNumber: Int, batch: Seq[String], sep: Char): Seq[Row] = {
      // This range has linesPerBatch + 1 entries; the zip truncates it to the batch length. For
      // example, start 1001 with 1000 lines gives line numbers 1001 to 2000.
      val lineNumbers: Range = startingLineNumber to (startingLineNumber + linesPerBatch) by 1
      val result: Seq[Row] = lineNumbers.zip(batch).map {
        case (lineNumber, line) =>
          var row = {
            val fields = batchColumns.fields
            // Trailing empty fields are kept, so an empty last field is a null like any other.
            val values = line.split(java.util.regex.Pattern.quote(sep.toString), -1)
            if (fields.size != values.size) {
              // A line with another number of fields is a failed row like any other.
              synchronized {
                failedRows = failedRows + 1
                BQueueReader.append(failedRowsDescCache, s"line number $lineNumber error@schema " +
                  s"does not match data@${fields.map(getColDetails).mkString("@")}")
                BQueueReader.append(failedRowsCache, s"$lineNumber$csvSeparator$line")
              }
              Row()
            } else {
              var isRowValid: Boolean = true
              var row = Row.fromSeq(for ((field, str) <- fields.
                zip(values)) yield {
                try {
                  // An empty field means null, and is allowed only for nullable columns.
                  if (str.equals("")) {
                    if (field.nullable) null
                    else throw new Exception(s"Null found for non-nullable field " +
                      s"${field.name} at line number $lineNumber\n")
                  } else {
                    field.dataType match {
                      case IntegerType => {
                        try {
                          str.toInt
                        } catch {
                          case _: NumberFormatException =>
                            throw new NumberFormatException(s"Expected IntegerType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case ByteType => {
                        try {
                          str.toByte
                        } catch {
                          case _: NumberFormatException =>
                            throw new NumberFormatException(s"Expected ByteType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case FloatType => {
                        try {
                          str.toFloat
                        } catch {
                          case _: NumberFormatException =>
                            throw new NumberFormatException(s"Expected FloatType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case ShortType => {
                        try {
                          str.toShort
                        } catch {
                          case _: NumberFormatException =>
                            throw new NumberFormatException(s"Expected ShortType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case DoubleType => {
                        try {
                          str.toDouble
                        } catch {
                          case _: NumberFormatException =>
                            throw new NumberFormatException(s"Expected DoubleType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case LongType => {
                        try {
                          str.toLong
                        } catch {
                          case _: NumberFormatException =>
                            throw new NumberFormatException(s"Expected LongType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case DateType => {
                        val format = "yyyy-MM-dd"
                        val formatter = new SimpleDateFormat(format)
                        try {
                          new java.sql.Date(formatter.parse(str).getTime)
                        } catch {
                          case e: ParseException =>
                            throw new ParseException(
                              s"Expected DateType " +
                                s"for field ${field.name} in format ${formatter.toPattern} but found $str",
                              e.getErrorOffset)
                        }
                      }
                      case BooleanType => {
                        try {
                          str.toBoolean
                        } catch {
                          // toBoolean accepts only "true" or "false", ignoring case.
                          case ex: IllegalArgumentException =>
                            throw new IllegalArgumentException(s"Expected BooleanType " +
                              s"for field ${field.name} but found $str")
                        }
                      }
                      case StringType  => str
                      case _           =>
                        throw new Exception(
                          s"Unexpected data encountered ${(field, str)} at line number $lineNumber")
                    }
                  }
                } catch {
                  // Any failure while converting a field marks the whole row invalid. Lines of the
                  // message are joined with "@" to keep one entry per line, e.g. "line number 5
                  // error@Expected IntegerType for field age but found x".
                  case e: Throwable => {
                    isRowValid = false
                    val errorMessage = (List(s"line number $lineNumber error") ++
                      e.getMessage.split("\n")).mkString("@")
                    // writing error message to failed rows description file
                    BQueueReader.append(failedRowsDescCache, errorMessage)
                    // Placeholder only; the partly built row is replaced by an empty Row below.
                    None
                  }
                }
              })
              if (isRowValid) {
                // Batches of one group are converted in parallel, so the counters are updated
                // under a lock.
                synchronized {
                  goodRows = goodRows + 1
                }
              } else {
                synchronized {
                  failedRows = failedRows + 1
                  val failedRow = s"$lineNumber$csvSeparator$line"
                  BQueueReader.append(failedRowsCache, failedRow)
                }
                // Reset row to empty since some fields could have been successfully converted
                // before hitting the field which could not be converted
                row = Row()
              }
              row
            }
          }
          // Failed rows were replaced by empty Rows, so they are dropped here and the batch can
          // hold fewer than linesPerBatch rows.
          row
      }.filter(_.size > 0).toIndexedSeq
      result
    }
    private def pause: Unit = pauseReading = true
    def isFileComplete: Boolean = fileReadComplete
    def closeFile: Unit = fileSource.close

    /**
      * Method to call if it is desired to start returning batches from getNextConvertedBatches
      * calls starting from the start of the input file.
      *
      */
    def resetConvertedBatchesPointer: Unit = SimpleReader.synchronized {
      // Rebuilds the queue from the batches still held in the map, in ascending batch order;
      // batches already returned are not replayed.
      nextSetOfConvertedBatchSequenceNumbers.clear
      nextSetOfConvertedBatchSequenceNumbers.
        addAll(seqAsJavaList(SimpleReader.sequencedBatchesMap.keys.toList.sortWith(_ < _)))
    }
  }
}

object Common {
  private val ENCODING = "UTF-8"
  implicit val codec = Codec(ENCODING)
  // Bad input bytes become replacement characters, so reading never fails on encoding.
  codec.onMalformedInput(CodingErrorAction.REPLACE)
  codec.onUnmappableCharacter(CodingErrorAction.REPLACE)

  // Runs the block and returns its result together with the elapsed time in seconds
  def time[R](block: => R): (R, Double) = {
    val t0 = System.nanoTime()
    val result = block
    val t1 = System.nanoTime()
    // Elapsed nanoseconds to seconds, e.g. 2500000000 ns gives 2.5.
    val duration = (t1 - t0) / 1e9
    (result, duration)
  }

  def printMemStats: Unit = {
    val mb = 1024 * 1024
    val runtime = Runtime.getRuntime
    println("Mem stats:")
    println("** Used Memory:  " + (runtime.totalMemory - runtime.freeMemory) / mb)
    println("** Free Memory:  " + runtime.freeMemory / mb)
    println("** Total Memory: " + runtime.totalMemory / mb)
    println("** Max Memory:   " + runtime.maxMemory / mb)
  }

  def getMaxMemoryInMB: Double = math.round(Runtime.getRuntime.maxMemory / 1024.0 / 1024.0)

  def getPctMemInUse: Double = {
    100.0 * ((Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory) / 1024.0 / 1024.0) /
      getMaxMemoryInMB
  }

  // Estimates how many batches can be converted at once, bounded by half the number of
  // available processors and by the memory left for conversion
  def guessOptimalDataGenThreads(fileName: String,
                                 linesPerBatch: Int,
                                 targetJVMSizeInMB: Double = getMaxMemoryInMB): Int = {
    val file = new File(fileName)
    val source = Source.fromFile(file)
    lazy val linesIterator = source.getLines.grouped(linesPerBatch)
    val (lineSize, estimatedCharCountPerLine) = estimateLineSizeAndCharCount(file)
    val fileSizeInBytes = file.length
    val targetJVMSizeInBytes = targetJVMSizeInMB * 1024 * 1024
    val firstBatchSizeInBytes: Long = if (linesIterator.hasNext) {
      // Sums the UTF-8 byte counts of the first batch's lines, line terminators excluded.
      val lines = linesIterator.next.flatMap(_.getBytes(ENCODING)).map(_.toLong)
      if (lines.isEmpty) 0L else lines.reduce(_ + _)
    } else 0L
    val totalNumberOfBatchesToBeRead = math.ceil(fileSizeInBytes / (linesPerBatch * lineSize)).toInt
    // Twice the file size is reserved first; for large files this goes negative and the result
    // below falls back to 1.
    val memoryAvailableForConversionInBytes = targetJVMSizeInBytes - 2 * fileSizeInBytes
    val scaleDownFactor = 0.1
    val numberOfCPUHyperthreads = Runtime.getRuntime.availableProcessors
    // Example: 8 processors, 4096 MB max heap, 100 MB file and 1 MB first batch give min(4,
    // ceil(0.1 * 3896 MB / 1 MB)) = 4 batches at once.
    val numberOfBatchesToReadAtOnce = math.max(1.0, math.min(numberOfCPUHyperthreads / 2.0,
      math.ceil(scaleDownFactor * memoryAvailableForConversionInBytes / firstBatchSizeInBytes))).toInt
    source.close()
    numberOfBatchesToReadAtOnce
  }

  // Returns the size and the character count of the first line of the file
  def estimateLineSizeAndCharCount(f: File): (Double, Int) = {
    val src = Source.fromFile(f)
    var lineCount = 0.0
    var lineSize = 0.0
    var estimatedCharCountPerLine = 0
    try {
      lazy val lines = src.getLines
      if (lines.hasNext) {
        val line = lines.next
        // Counts characters of the first line, not bytes.
        lineSize = line.size
        estimatedCharCountPerLine = line.split("").size
      }
    } finally {
      // The source is closed even if reading the first line throws.
      src.close()
    }
    (lineSize, estimatedCharCountPerLine)
  }
}
