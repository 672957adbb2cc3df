/*
 * Reads Spark internal rows from one Parquet file through Spark's own read support. The
 * constructor writes the requested schema and fixed Parquet options into the given Hadoop
 * configuration, changing it in place. It then builds the reader, and callers pull rows one at a
 * time until they call close.
 */
package org.apache.spark.sql.rdd.parquet.io

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetReader
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupport
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

class ParquetRowReader(path: Path, schema: StructType, configuration: Configuration) {
  private val readSupport = new ParquetReadSupport

  // The read support takes its requested schema from this key as JSON, so the key must be set
  // before the reader is built below.
  configuration.set(ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA, schema.json)

  configuration.setBoolean(SQLConf.PARQUET_BINARY_AS_STRING.key, SQLConf.PARQUET_BINARY_AS_STRING.defaultValue.get)
  configuration.setBoolean(SQLConf.PARQUET_INT96_AS_TIMESTAMP.key, false)
  configuration.setBoolean(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, true)
  configuration.setBoolean(SQLConf.CASE_SENSITIVE.key, SQLConf.CASE_SENSITIVE.defaultValue.get)
  configuration.setBoolean(SQLConf.PARQUET_INFER_TIMESTAMP_NTZ_ENABLED.key,
    SQLConf.PARQUET_INFER_TIMESTAMP_NTZ_ENABLED.defaultValue.get)
  configuration.setBoolean(SQLConf.LEGACY_PARQUET_NANOS_AS_LONG.key, SQLConf.LEGACY_PARQUET_NANOS_AS_LONG.defaultValue.get)

  private val reader: ParquetReader[InternalRow] = ParquetReader.builder[InternalRow](readSupport, path)
      .withConf(configuration).build()

  /**
   * Returns null once the file is exhausted, as ParquetReader does.
   */
  def readInternalRow(): InternalRow = reader.read()

  def close(): Unit = reader.close()
}
