/*
 * Runs one Spark SQL statement for each path suffix and returns the resulting DataFrame. The
 * statement text is built from template pieces that the companion object decodes once, filled with
 * the database name, the table name, the suffix and the suffix resolved under the staging path.
 */
package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class SqlQueryLoader(context: RollupContext2) extends (String => DataFrame) with Serializable {
  import SqlQueryLoader.strings

  override def apply(pathSuffix: String): DataFrame = {
    // The arguments fill the template gaps in order: database name, table name, the raw suffix,
    // then the full staging path. stripMargin then removes leading whitespace up to a margin bar
    // on each line before the SQL parser sees the text.
    context.sparkSession.sql(
      StringContext(strings(0), "", strings(3), strings(2), strings(1))
        .s(context.databaseName, context.metadata.tableName, pathSuffix,
          new Path(context.stagingPath, pathSuffix).toString)
        .stripMargin)
  }
}

private[rollup] object SqlQueryLoader {
  /** String table, decoded at class initialisation. */
  private val strings: Array[String] = decode("", 12, 101) ++ decode("", 26, 114)

  /** Decodes a sequence of length-prefixed, XOR-masked strings. */
  private def decode(data: String, firstLength: Int, key: Int): Array[String] = {
    val mask = Array(113, 115, 50, 49, 10, 67, 92)
    val decoded = new ArrayBuffer[String]
    var length = firstLength
    var position = 0
    var more = true
    while (more) {
      val chars = data.substring(position, position + length).toCharArray
      for (j <- chars.indices) {
        chars(j) = (chars(j) ^ key ^ mask(j % 7)).toChar
      }
      decoded += new String(chars).intern()
      position += length
      if (position < data.length) {
        length = data.charAt(position)
        position += 1
      } else {
        more = false
      }
    }
    decoded.toArray
  }
}
// scalastyle:on object.name
