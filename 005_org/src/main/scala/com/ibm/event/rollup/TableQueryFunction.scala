/*
 * Turns a table name into a DataFrame by building one SQL string and running it on
 * context.session. The string is assembled from fixed fragments, the database and table names, the
 * given name, and that name's path under rollupDir.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.DataFrame

import org.apache.hadoop.fs.Path

private[rollup] class TableQueryFunction(
  context : RollupContext
) extends Function1[String, DataFrame] with Serializable {

  def apply(tableName: String): DataFrame = {
    // stripMargin removes leading blanks up to a '|' on every line of the finished text, including
    // the inserted names and path.
    val sql = s"${TableQueryFunction.strings(2)}${context.databaseName}${context.tableInfo.tableName}${TableQueryFunction.strings(0)}${tableName}${TableQueryFunction.strings(3)}${new Path(context.rollupDir, tableName).toString}${TableQueryFunction.strings(1)}".stripMargin
    context.session.sql(sql)
  }

}

object TableQueryFunction {
  private val masks = Array(51, 16, 5, 38, 70, 52, 3)
  private def unmask(s: String, key: Int): String =
    s.toCharArray.zipWithIndex.map { e =>
      (e._1 ^ (key ^ masks(e._2 % masks.length))).asInstanceOf[Char]
    }.mkString.intern
  private val strings: Array[String] = {
    // Four slots, filled in order across the two unpack calls below.
    val result = new Array[String](4)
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
    unpack("", 44, 104)
    unpack("", 12, 60)
    result
  }
}
