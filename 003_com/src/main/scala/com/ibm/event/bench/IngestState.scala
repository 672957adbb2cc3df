package com.ibm.event.bench

import java.io.File

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

import com.ibm.event.ingest.Converter

/**
 * The input of a benchmark run: the files of a directory whose names end with the suffix, read
 * one after the other into batches of rows by the ingest tool's Converter. Lines that do not
 * convert go to the system temp directory (Converter's failed-rows files).
 */
class IngestState(dir: String, suffix: String, sep: Char, val batchSize: Int, schema: StructType,
                  useCache: Boolean) {

  private val files: List[File] = Option(new File(dir).listFiles).map(_.toList).getOrElse(Nil)
    .filter(f => f.isFile && f.getName.endsWith(suffix)).sortBy(_.getName)
  private var remaining: List[File] = files
  private var converter: Converter = _
  private var ahead: Option[IndexedSeq[Row]] = None
  private var batches: Int = 0

  /** Number of input files. */
  def estimate: Int = files.size

  /** Number of batches handed out so far. */
  def partitions: Int = batches

  def prepare(): Unit = fill()

  // reads ahead until a batch is there or every file is consumed
  private def fill(): Unit = synchronized {
    while (ahead.isEmpty && (remaining.nonEmpty || converter != null)) {
      if (converter == null) {
        converter = new Converter(remaining.head.getPath, System.getProperty("java.io.tmpdir"), sep,
          batchSize, schema)
        converter.startReadingInFile
        remaining = remaining.tail
      }
      converter.getNextConvertedBatches(1).headOption match {
        case Some(batch) => ahead = Some(batch)
        case None if converter.isConversionFullyConsumed => converter = null
        case None => Thread.sleep(10)
      }
    }
  }

  def isFinished: Boolean = {
    fill()
    ahead.isEmpty
  }

  /** The next batch of rows; empty once every file is consumed. */
  def next(): IndexedSeq[Row] = synchronized {
    fill()
    val batch = ahead.getOrElse(IndexedSeq.empty[Row])
    if (ahead.isDefined) batches += 1
    ahead = None
    batch
  }

  def finish: Unit = synchronized {
    remaining = Nil
    converter = null
    ahead = None
  }
}
