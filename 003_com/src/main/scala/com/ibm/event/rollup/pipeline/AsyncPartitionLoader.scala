/*
 * Maps a snapshot number to a Future that runs a PartitionLoadTask on the global execution context
 * and yields keyed rows and a string list.
 */
package com.ibm.event.rollup.pipeline

import org.apache.spark.sql.Row

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

private[pipeline] final class AsyncPartitionLoader(owner: RollUpContext, val partitionId: Int, val inputPath: String,
  val outputPath: String, val columns: Array[String]) extends (Int => Future[(Seq[(Row, Long)], Seq[String])]) with Serializable {

  final val getOwner = owner

  def loadPartition(takeSnapshot: Int): Future[(Seq[(Row, Long)], Seq[String])] = {
    val loadTask = new PartitionLoadTask(this, takeSnapshot)
    // The task is built on the calling thread; any exception from apply fails the Future.
    Future { loadTask.apply }
  }

  override def apply(takeSnapshot: Int) = loadPartition(takeSnapshot)
}
