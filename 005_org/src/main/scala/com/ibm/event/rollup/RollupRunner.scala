/*
 * Builds one rollup definition per interval and runs them either concurrently or in sequence.
 * execute launches a future per definition on the global execution context and attaches an error
 * handler to each. It then combines the futures with Future.reduce and blocks until they finish.
 * Afterwards it logs and returns the elapsed milliseconds. runRollups instead passes each
 * definition, in interval order, to an executor.
 */
package com.ibm.event.rollup

import java.io.IOException

import scala.concurrent._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

import org.apache.spark.sql.SparkSession

import com.ibm.event.api.EventApiException
import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.Logging

/**
 * Executes a rollup job for each specified interval.
 */
class RollupRunner private[rollup] (
    val sparkSession: SparkSession,
    val tableName: String,
    intervals: Array[Int],
    val tableSchema: TableSchema,
    val sourceTable: String,
    val targetTable: String,
    val groupColumn: String,
    val timeColumn: String,
    val intervalCount: Int,
    val intervalSize: Int,
    val overwrite: Boolean,
    val verbose: Boolean,
    val failOnError: Boolean,
    val outputPath: String) extends Logging {
  /**
   * The definitions are built once, at construction, in the order of intervals, and both run
   * methods share them.
   */
  private val rollups = {
    intervals.map(new RollupDefinitionFactory(this))
  }

  private def getRollups = rollups

  @throws(classOf[IOException])
  @throws(classOf[EventRollUpFatalException])
  def execute(): Long = {
    val start = System.currentTimeMillis()
    val futures = getRollups.map(new RollupTaskLauncher(this))
    futures.foreach(new FutureErrorHandler(this))

    // With no intervals, Future.reduce fails with NoSuchElementException, and Await then rethrows
    // that exception.
    val future = Future.reduce(futures)(new FutureCombiner(this))

    // This waits with no timeout, and the exception of any failed future surfaces here.
    Await.result(future, Duration.Inf)

    val end = System.currentTimeMillis()
    logInfo(new RangeLengthLabelSupplier(this, start, end).apply())
    logInfo(new ConstantStringFunction(this).apply())
    // For example, start 1000 and end 4500 return 3500.
    end - start
  }

  @throws(classOf[IOException])
  @throws(classOf[EventApiException])
  def runRollups(): Unit =
    getRollups.foreach(new RollupExecutor(this))
}
