package org.apache.spark.sql.execution.datasources.parquet

/**
 * The roll-up's names for the Parquet row writer and reader of org.apache.spark.sql.rdd.parquet.io.
 */
package object ibmevent {
  type EventParquetFileWriter = org.apache.spark.sql.rdd.parquet.io.ParquetRowWriter
  type EventParquetFileReader = org.apache.spark.sql.rdd.parquet.io.ParquetRowReader
}
