/*
 * Works out where one rollup output goes and opens its writers. resolveOutput joins the row's
 * partition directory, if any, to a time-range file name, then opens an EventParquetFileWriter for
 * the main output and, unless skipped, an EndTimeFileWriter beside it. The file suffixes come from
 * pathSuffixes, built once when the object is initialised.
 */
package com.ibm.event.rollup

import com.ibm.event.catalog.TableSchema
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row

object OutputPathBuilder {
  // path suffixes, decoded from an encoded block when the object is initialised
  private val pathSuffixes: Array[String] = {
    val encoded = ""
    val decoded = new Array[String](3)
    var count = 0
    var chunkLength = 8
    var position = -1
    var finished = false
    // Each pass reads one chunk and XORs every char with 10 ^ key, where key cycles through a
    // seven-entry table by char index. The char after the chunk gives the next chunk's length.
    while (!finished) {
      position += 1
      val chars = encoded.substring(position, position + chunkLength).toCharArray
      var index = 0
      while (index < chars.length) {
        val key = (index % 7) match {
          case 0 => 88
          case 1 => 60
          case 2 => 46
          case 3 => 34
          case 4 => 26
          case 5 => 69
          case _ => 16
        }
        chars(index) = (chars(index) ^ (10 ^ key)).toChar
        index += 1
      }
      decoded(count) = new String(chars).intern
      count += 1
      position += chunkLength
      if (position < encoded.length) chunkLength = encoded.charAt(position)
      else finished = true
    }
    decoded
  }

  def resolveOutput(configuration: Configuration, basePath: String, label: String, schema: TableSchema,
      startTime: Long, endTime: Long, row: Row, overwrite: Boolean, skipBloomFilter: Boolean) = {

    val context = new FileNameFormatter(schema.partitionColumns)
    val fileSystem = FileSystem.get(configuration)
    val base = new Path(basePath)

    val partitionPath = context.getFileNameNoSuffix(label, startTime, endTime)
    // A null row does not match the typed pattern, so it falls to the unpartitioned case.
    // Partition metadata is returned only when its directory does not exist yet, which marks a new
    // partition.
    val (outputPath, partitionMetadata) = row match {
      case row: Row => {
        val partitionMetadata = context.getPartitionDirName(row)
        val partition = new Path(base, partitionMetadata)
        if (fileSystem.exists(partition)) { /* partition already exists */
          (s"${partitionMetadata}${partitionPath}", null)
        } else { /* new partition */
          (s"${partitionMetadata}${partitionPath}", partitionMetadata)
        }
      }
      case _ => {
        (partitionPath, null)
      }
    }

    val finalOutputPath = new Path(base, RollupPaths.reinsertMarker(s"${outputPath}${pathSuffixes(0)}"))
    val freshOutput = new org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter(finalOutputPath, schema.schema, configuration)

    // The stale writer uses suffix 2 when overwriting and suffix 1 otherwise; with skipBloomFilter
    // it is null.
    val stale = if (skipBloomFilter) {
      null
    } else {
      val staleOutputPath = overwrite match {
        case true => RollupPaths.reinsertMarker(s"${outputPath}${pathSuffixes(2)}")
        case false => RollupPaths.reinsertMarker(s"${outputPath}${pathSuffixes(1)}")
      }
      new EndTimeFileWriter(new Path(base, staleOutputPath), configuration)
    }

    (outputPath, freshOutput, stale, partitionMetadata)
  }
}
