/*
 * Holds the mutable state of one ingest run. This includes a concurrent cache of row batches keyed
 * by an int, a queue of pending keys, running and alive flags, a counter, the input source and its
 * grouped line iterator, index iterators, batches and a future. zipRows builds rows by pairing
 * indices from i with input values, mapping each pair through SchemaContext and keeping only the
 * rows NonEmptyRowFilter accepts. refreshPending rebuilds the pending queue from the cache keys,
 * sorted by KeyOrder.
 */
package com.ibm.event.bench

import java.util

import java.util.concurrent.{ConcurrentLinkedQueue}

import org.apache.spark.sql.Row

import scala.collection.mutable
import scala.concurrent.Future
import scala.io.{BufferedSource, Codec}
import scala.collection.JavaConverters._

class RowContext(parent: IngestState) {
  private val codec: Codec = CharsetHolder.codec
  private val rowCache: mutable.Map[Int, IndexedSeq[Row]] =
    // withDefaultValue returns an empty IndexedSeq for a missing key instead of throwing, but does
    // not store that default in the map.
    new util.concurrent.ConcurrentHashMap[Int, IndexedSeq[Row]]().asScala.withDefaultValue(IndexedSeq.empty[Row])
  private val pending = new ConcurrentLinkedQueue[Int]()
  private var running: Boolean = true
  private var alive: Boolean = true
  private var counter: Int = 0

  private var source: BufferedSource = _
  private var lines: Iterator[Seq[String]]#GroupedIterator[Seq[String]] = _
  /**
   * Start indices spaced by batchSize, so a batchSize of 100 gives 1, 101, 201 and so on; a
   * batchSize of 0 makes the Range constructor throw.
   */
  private val steps: Iterator[Int] = (1 to Int.MaxValue - 1 by parent.batchSize).iterator
  private val ids: Iterator[Int] = (1 to Int.MaxValue - 1).iterator
  private var batches: Iterator[IndexedSeq[Row]] = _
  private var future: Future[Unit] = _

  def getCodec: Codec = codec
  def getRowCache: mutable.Map[Int, IndexedSeq[Row]] = rowCache
  def getPending: ConcurrentLinkedQueue[Int] = pending
  def isRunning: Boolean = running
  def setRunning(running: Boolean): Unit = this.running = running
  def isAlive: Boolean = alive
  def setAlive(alive: Boolean): Unit = this.alive = alive
  def getCounter: Int = counter
  def setCounter(counter: Int): Unit = this.counter = counter
  def getSource: BufferedSource = source
  def setSource(source: BufferedSource): Unit = this.source = source
  def getLines: Iterator[Seq[String]]#GroupedIterator[Seq[String]] = lines
  def setLines(lines: Iterator[Seq[String]]#GroupedIterator[Seq[String]]): Unit = this.lines = lines
  def getSteps: Iterator[Int] = steps
  def getIds: Iterator[Int] = ids
  def getBatches: Iterator[IndexedSeq[Row]] = batches
  def setBatches(batches: Iterator[IndexedSeq[Row]]): Unit = this.batches = batches
  def getFuture: Future[Unit] = future
  def setFuture(future: Future[Unit]): Unit = this.future = future

  /**
   * The index range holds batchSize+1 values, and zip stops at the shorter side; for example,
   * i=101 with three values gives the pairs 101, 102 and 103.
   */
  def zipRows(i: Int, values: Seq[String], delimiter: Char) : Seq[Row] =
    (i to i+parent.batchSize by 1).zip(values)
      .map(new SchemaContext(this, delimiter))
      .filter(new NonEmptyRowFilter(this))
      .toIndexedSeq

  private def startRunning(): Unit = {
    setRunning(true)
  }

  def checkAlive: Boolean = {
    isAlive
  }

  def closeSource() : Unit = {
    getSource.close()
  }

  def refreshPending() : Unit = {
    // The lock makes clear and addAll one step for concurrent callers of refreshPending, but code
    // that reads pending without the lock can see it empty in between.
    this.synchronized {
      pending.clear()
      pending.addAll(rowCache.keys.toList.sortWith(new KeyOrder(this)).asJava)
    }
  }
}
