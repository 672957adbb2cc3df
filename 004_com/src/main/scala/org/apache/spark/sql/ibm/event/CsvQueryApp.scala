/*
 * Reads a CSV file into a DataFrame under a fixed three-column schema, registers it as a temporary
 * SQL view and hands one generated query to SqlRunner. Column names, the application name, the
 * file path, the name of the master environment variable and the query text all come from a string
 * table built once when the object initialises. unpack fills consecutive slots of that table and
 * returns the next free index, so the second call continues where the first stopped.
 */
package org.apache.spark.sql.ibm.event

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

object CsvQueryApp {

  // per-position masks of the encoded string table
  private[this] val masks = Array(29, 21, 83, 127, 30, 58, 15)

  private[this] val strings: Array[String] = {
    val out = new Array[String](14)
    val next = unpack("", 3, 9, out, 0)
    unpack("", 3, 114, out, next)
    out
  }

  private[this] def decode(chunk: String, key: Int): String = {
    val chars = chunk.toCharArray
    // Each char is XORed with the call's key and with a mask chosen by its position modulo 7, so
    // positions 0 and 7 both use mask 29.
    for (i <- chars.indices) chars(i) = (chars(i) ^ key ^ masks(i % 7)).toChar
    new String(chars).intern
  }

  // each entry after the first is preceded by a char holding its length
  private[this] def unpack(encoded: String, firstLength: Int, key: Int, out: Array[String], start: Int): Int = {
    var index = start
    var pos = 0
    var length = firstLength
    var done = false
    while (!done) {
      out(index) = decode(encoded.substring(pos, pos + length), key)
      index += 1
      pos += length
      if (pos < encoded.length) {
        // The char's numeric value is taken as the length of the next entry.
        length = encoded.charAt(pos)
        pos += 1
      } else done = true
    }
    index
  }

  def run(args: Array[String]) {
    Logger.getLogger("").setLevel(Level.OFF)

    // explicit schema
    val customSchema = StructType(Array(
      StructField(strings(9), IntegerType, false),
      StructField(strings(11), IntegerType, false),
      StructField(strings(13), LongType, false)
    ))

    val reading = StructType(Array(
      StructField(strings(12), IntegerType, false),
      StructField(strings(5), IntegerType, false),
      StructField(strings(0), IntegerType, false),
      StructField(strings(4), DoubleType, false),
      StructField(strings(2), DoubleType, false),
      StructField(strings(6), DoubleType, false)
    ))

    val sc = new SparkContext(
      new SparkConf()
        .setAppName(strings(7))
        .setMaster(Option(System.getenv(strings(8))).getOrElse("local[*]"))
    )

    val table = strings(3)

    // getOrCreate reuses the SparkContext created above, so its app name and master apply to this
    // session.
    val spark = SparkSession.builder().getOrCreate()

    val df2 = spark.read
      .schema(customSchema)
      .csv(strings(10))

    // createTempView throws if a view with this name already exists in the session.
    df2.createTempView(table)

    // The query text is table entry 1 followed by the view name; each query in the array is passed
    // to SqlRunner in turn.
    Array(
      StringContext(strings(1), "").s(table)
    ).foreach(new SqlRunner(spark))
  }
}
