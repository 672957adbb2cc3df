/*
 * Runs the rollup query for one partition. It reads the Parquet path at the given index with the
 * table schema and registers it as a temporary view. It then builds a SQL query grouped by the
 * primary-key columns, collects the results and drops the view. It returns each row paired with
 * its date-column value, plus the partition path only when rows came back. The query text pieces
 * come from strings, which the companion object decodes once.
 */
package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.Row

final class RollupPartitionTask(context: RollupContext,
                                index: Int)
extends (() => (Seq[(Row, Any)], Seq[String])) with Serializable {
  
  def getContext: RollupContext = context
  
  def apply(): (Seq[(Row, Any)], Seq[String]) = {
    val strings = RollupPartitionTask.strings
    
    // Register temp view of partition dataframe
    
    val path = context.paths(index)
    val df = context.config.sparkSession.read.schema(
      context.config.table.schema
    ).parquet(path)
    // Joining table name, version and partition index gives each partition of a table version its
    // own view name.
    val viewName = strings(6) + context.config.tableName + context
      .config.version + index
    df.createOrReplaceTempView(viewName)

    val groupByExpression = context.config.schemaInfo.pkColumns
      .map(new PkColumnMapper(this, viewName))
      .mkString(strings(2))

    val sqlQuery =
      StringContext(strings(4), strings(0), "", strings(5), strings(1), strings(3), "")
        .s(context.schemaName, context.tableName, RollupConstants.sqlToken,
          context.tableName, viewName, groupByExpression)
        .stripMargin
    // collect pulls every result row into the driver, so the view can be dropped right after.
    val rollupRows = context.config.sparkSession.sql(sqlQuery).collect
      .map(row => (row, row.get(context.dateColumnPosition)))
      .toSeq

    // Drop temp view of partition dataframe
    context.config.sparkSession.catalog.dropTempView(viewName)
    
    // The path is reported only for partitions that produced rows; an empty result yields Nil.
    val rollupPaths = if (rollupRows.isEmpty) Nil else Seq(path)
    (rollupRows, rollupPaths)
  }
  
}

private object RollupPartitionTask {

  // Reverses the XOR mask of one packed chunk
  private def decode(chunk: String, key: Int): String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices) {
      val mask = i % 7 match {
        case 0 => 80
        case 1 => 50
        case 2 => 97
        case 3 => 3
        case 4 => 73
        case 5 => 64
        case _ => 81
      }
      chars(i) = (chars(i) ^ (key ^ mask)).toChar
    }
    new String(chars).intern
  }

  // Splits a packed literal into chunks, each one preceded by its length
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val result = ArrayBuffer[String]()
    var pos = 0
    var length = firstLength
    var more = true
    while (more) {
      result += decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos < packed.length) {
        // The next chunk's length is the numeric value of the single character that follows the
        // previous chunk.
        length = packed.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    result
  }

  /**
   * Indices used in apply refer to this combined order: the chunks of the first literal come
   * first.
   */
  val strings: Array[String] = (unpack("", 2, 18) ++ unpack("", 31, 35)).toArray
}
