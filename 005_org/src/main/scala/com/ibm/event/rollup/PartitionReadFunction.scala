/*
 * Reads the parquet data at the query context's path chosen by partitionIndex, using the rollup
 * table schema. It registers the data as a temporary Spark view and runs one SQL query built from
 * stored fragments, the context's select list and column name, and the joined primary-key
 * conditions. It then drops the view. The result rows are mapped to tuples with a Long, and the
 * path is reported only when the query returned rows.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row

@SerialVersionUID(0L)
final private class PartitionReadFunction(context: QueryContext, partitionIndex: Int)
  extends scala.runtime.AbstractFunction0[(Seq[(Row, Long)], Seq[String])] with Serializable {
  def getContext: QueryContext = context

  // Loads one partition's parquet data into a temporary view and runs the rollup query against it.
  def apply(): (Seq[(Row, Long)], Seq[String]) = {
    val dataset = context.paths(partitionIndex)

    val dataFrame = rollupContext.sparkSession.read
      .schema(rollupContext.tableSchema.schema)
      .parquet(dataset)

    val columnNames = PartitionReadFunction.columnNames

    // The partition index is part of the name, so each partition of the same rollup gets its own
    // view.
    val tempView = columnNames(2) + rollupContext.getName + rollupContext.getId + partitionIndex

    dataFrame.createOrReplaceTempView(tempView)

    val pkConditions =
      rollupContext.getSchemaDefinition.pkColumns.map(new PrimaryKeyColumnMapper(this, tempView))
        .mkString(columnNames(5))

    val data =
      rollupContext.sparkSession.sql(
        s"""${columnNames(6)}${context.selectList}${columnNames(3)}${context.columnName}${RollupNaming.suffix}${columnNames(0)}${context.columnName}${columnNames(1)}$tempView${columnNames(4)}$pkConditions""".stripMargin
      ).collect().map(new RowToTupleMapper(this)).toSeq

    // The view is dropped only after collect() has forced the query to run; dropping it before the
    // collect would leave the query without its source.
    rollupContext.sparkSession.catalog.dropTempView(tempView)

    // If no rows came back, the path is left out, so callers see only datasets that contributed
    // data.
    val usedDatasets = if (data.isEmpty) Nil else Seq(dataset)

    (data, usedDatasets)
  }

  private[this] def rollupContext = context.rollupContext
}

private object PartitionReadFunction {
  /**
   * Seven SQL fragments, read by index 0 to 6, are spliced into the view name, the query text and
   * the separator for the key conditions.
   */
  private val columnNames = Array.fill[String](7)("")
}
