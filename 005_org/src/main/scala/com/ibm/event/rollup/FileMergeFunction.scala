/*
 * Merges one partition file against a primary-key index built elsewhere. Each call reads the file
 * row by row. Rows whose key is in primaryKeyIndex are combined by RollupRowSchema.mergeRow and
 * passed to one writer, and the other rows go to a second writer under the rollup directory. The
 * positions of the merged rows then go to TableInfo.merge. Path suffixes come from the companion's
 * strings table, which is filled once when the object initialises.
 */
package com.ibm.event.rollup

import scala.collection.mutable.{HashMap, MutableList}

import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.util.LongAccumulator

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

/**
 * Serializable so Spark can ship it to executors; primaryKeyIndex maps a primary-key Row to the
 * Long handed to mergeRow, and counter rises once per file handled.
 */
private[rollup] class FileMergeFunction(
  context          : RollupContext,
  batchId          : Long,
  primaryKeyIndex  : HashMap[Row, Long],
  counter          : LongAccumulator
) extends Function1[String, Unit] with Serializable {

  import FileMergeFunction._

  def apply(partitionPath: String): Unit = mergePartitionFile(partitionPath)

  def mergePartitionFile(partitionPath: String): Unit = {

    counter.add(1L)

    val taskCtx = TaskContext.get
    val partitionId = taskCtx.partitionId

    val hadoopConf = new Configuration()

    val schema = new RollupRowSchema(
      context.tableInfo.schema,
      context.keyIndexes,
      context.valueIndexes,
      context.aggIndexes
    )

    val partitionPathBuilder = new PartitionPathBuilder(context.tableInfo.partitionColumns)

    // The file number is context.offset plus the Spark partition id, so offset 100 on partition 4
    // builds the name from 104 and batchId.
    val tmpPath = new Path(
      context.stagingPath,
      s"${partitionPathBuilder.fileName(context.partitionSpec,
                                       context.offset + partitionId, batchId)}${strings(2)}"
    )
    val carbonWriter = new org.apache.spark.sql.b.a.a.a.b(tmpPath, context.tableInfo.schema, hadoopConf)

    val sourceFilePath = new Path(partitionPath)
    val targetDirName = partitionPathBuilder.rollupName(sourceFilePath.getName, batchId)
    val targetFilePath = new Path(context.rollupDir, s"${targetDirName}${strings(3)}")
    val targetDirPath = new Path(context.rollupDir, s"${targetDirName}${strings(1)}")
    val indexWriter = new org.apache.spark.sql.b.a.a.a.b(targetFilePath, context.tableInfo.schema, hadoopConf)
    val partitionReader = new org.apache.spark.sql.b.a.a.a.a(sourceFilePath, context.tableInfo.schema, hadoopConf)

    // String.replace swaps every occurrence of strings(0) in the path, not only a trailing one.
    val oldIndexFilePath = new Path(partitionPath.replace(strings(0), strings(4)))

    // index counts every row read, matched or not, so indexToDelete holds positions within the
    // source file; if only the second of three rows has a known key it ends as [1].
    var index = 0
    var indexToDelete = new MutableList[Int]
    var partitionRow: InternalRow = null
    var numOfFileToDelete = 0
    // The block fetches the next row and tests it, so the loop stops at the first null the reader
    // returns.
    while({partitionRow = partitionReader.d(); partitionRow != null}) {
      val primaryKey = context.tableInfo.getPrimaryKey(partitionRow)
      val mergeMapIndex = primaryKeyIndex.get(primaryKey)
      if (mergeMapIndex.isDefined) {
        val mergedRow = schema.mergeRow(partitionRow, mergeMapIndex.get)
        carbonWriter.a(mergedRow)
        indexToDelete += index
      } else {
        indexWriter.a(partitionRow)
        numOfFileToDelete += 1
      }
      index += 1
    }
    partitionReader.e()
    carbonWriter.l()
    indexWriter.l()

    TableInfo.merge(oldIndexFilePath, targetDirPath, indexToDelete, hadoopConf)

  }

}

object FileMergeFunction {
  private val masks = Array(94, 39, 2, 49, 76, 51, 101)
  /**
   * XORs each char with the key combined with the mask at its position modulo the mask count, then
   * interns the result.
   */
  private def unmask(s: String, key: Int): String =
    s.toCharArray.zipWithIndex.map { e =>
      (e._1 ^ (key ^ masks(e._2 % masks.length))).asInstanceOf[Char]
    }.mkString.intern
  private val strings: Array[String] = {
    val result = new Array[String](5)
    // count persists across unpack calls, so the second call fills the slots after those the first
    // call filled.
    var count = 0
    // Each chunk of a packed string is followed by a char holding the length of the next chunk
    def unpack(packed: String, firstLength: Int, key: Int): Unit = {
      var start = 0
      var length = firstLength
      var more = true
      while (more) {
        result(count) = unmask(packed.substring(start, start + length), key)
        count += 1
        start += length
        if (start < packed.length) {
          length = packed.charAt(start)
          start += 1
        } else more = false
      }
    }
    unpack("", 7, 49)
    unpack("", 8, 123)
    result
  }
}
