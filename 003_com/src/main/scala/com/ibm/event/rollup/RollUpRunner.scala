/*
 * Builds one RollUpUnit per granularity through UnitFactory. run applies RollupLogger to each
 * unit, then logs the timing and a summary; validate applies CloseAction to each unit.
 */
package com.ibm.event.rollup

import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.Logging

import org.apache.spark.sql.SparkSession

class RollUpRunner(session: SparkSession, tableName: String, granularities: Array[Int], tableSchema: TableSchema,
    sourcePath: String, targetPath: String, stagingPath: String, granularity: Int, overwrite: Boolean,
    deleteSource: Boolean, dryRun: Boolean, label: String) extends Logging {
  private val units: Array[RollUpUnit] = granularities map UnitFactory(tableName, tableSchema, sourcePath, targetPath, stagingPath, label, overwrite)(session)

  def run: Unit = {
    val start = System.currentTimeMillis
    units foreach RollupLogger()
    val end = System.currentTimeMillis
    // The elapsed time covers only the pass over the units.
    logInfo(TimingLogMessage(start, end))
    logInfo(SummaryLogMessage)
  }

  def validate: Unit = units foreach CloseAction
}
