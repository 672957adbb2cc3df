/*
 * Schedules the rollup work for one partition index on the global execution context and returns a
 * Future of the Long that PartitionWork produces. Each call builds its own PartitionWork from the
 * captured settings, so concurrent indexes do not share a worker instance.
 */
package com.ibm.event.rollup

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import com.ibm.event.catalog.TableSchema
import com.ibm.event.example.ControllerableDataGenerator

@SerialVersionUID(0L)
private[rollup] class RollupTask(
  partitions: scala.collection.Seq[ControllerableDataGenerator],
  startIndex: Int,
  schema: TableSchema,
  numPartitions: Int,
  timestamp: Long,
  basePath: Path,
  level: Int,
  configuration: Configuration)
    extends ((Int) => Future[Long]) with Serializable {

  /**
   * The body runs asynchronously, so an exception from PartitionWork shows up as a failed Future,
   * not at the call site.
   */
  def submitTask(partitionIndex: Int)= Future {
    new PartitionWork(partitions, startIndex, schema, numPartitions, timestamp, basePath, level, configuration).apply(partitionIndex)
  }

  def apply(partitionIndex: Int) = submitTask(partitionIndex)

}
