/*
 * Writes rows of one schema to a single Parquet file, using Snappy compression and the Parquet 1.0
 * writer format. Construction stores the schema as JSON and fixed write options in the given
 * configuration, then opens the writer. External Rows go through one reused RowWrapper, and
 * internal rows are written directly. close must be called to finish the file.
 */
package org.apache.spark.sql.rdd.parquet.io

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.column.ParquetProperties
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.hadoop.{ParquetFileWriter, ParquetWriter}
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.parquet.ParquetWriteSupport
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

class ParquetRowWriter(path: Path, schema: StructType, conf: Configuration) {
  /**
   * One wrapper is shared by every writeRow call, so each row must reach the writer before the
   * next wrap replaces it.
   */
  private val rowWrapper = new RowWrapper(schema)
  private val writeSupport = new ParquetWriteSupport
  conf.set(ParquetWriteSupport.SPARK_ROW_SCHEMA, schema.json)

  conf.setBoolean(SQLConf.PARQUET_BINARY_AS_STRING.key, SQLConf.PARQUET_BINARY_AS_STRING.defaultValue.get)
  conf.setBoolean(SQLConf.PARQUET_INT96_AS_TIMESTAMP.key, false)
  conf.setBoolean(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, true)
  conf.set(SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE.key, SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE.defaultValueString)
  conf.setBoolean(SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED.key, SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED.defaultValue.get)

  private val codec = CompressionCodecName.SNAPPY
  private val rowGroupSize = 67108864
  private val pageSize = ParquetWriter.DEFAULT_PAGE_SIZE
  private val dictionaryPageSize = pageSize
  private val dictionaryEnabled = ParquetWriter.DEFAULT_IS_DICTIONARY_ENABLED
  private val validating = ParquetWriter.DEFAULT_IS_VALIDATING_ENABLED
  private val writerVersion = ParquetProperties.WriterVersion.PARQUET_1_0

  /**
   * OVERWRITE mode replaces any file already at the path instead of failing.
   */
  private val writer = new ParquetWriter[InternalRow](path, ParquetFileWriter.Mode.OVERWRITE, writeSupport,
    codec, rowGroupSize, pageSize, dictionaryPageSize, dictionaryEnabled,
    validating, writerVersion, conf)

  def writeRow(row: Row): Unit = {
    rowWrapper.wrap(row)
    writer.write(rowWrapper)
  }

  def writeInternalRow(row: InternalRow): Unit = {
    writer.write(row)
  }

  def close(): Unit = writer.close()

  /**
   * Deletes only this path, non-recursively, and ignores whether the delete succeeded.
   */
  def deleteFile(): Unit = path.getFileSystem(conf).delete(path, false)
}
