/*
 * Runs one Spark SQL job. It builds schemas from the decoded string table and starts a
 * SparkContext, taking the master from an environment variable or else from CaptionSupplier. It
 * then loads a CSV under the first schema into a temporary view and passes one SQL text, built
 * from a template and the view name, to SqlRunner.
 */
package org.apache.spark.sql.ibm.event

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

/**
 * The running application
 */
object EventApp {

  def run(args: Array[String]): Unit = {

    Logger.getLogger("").setLevel(Level.OFF)

    val _schema = StructType(
      Array(
        StructField(appStrings(2), IntegerType, false),
        StructField(appStrings(9), IntegerType, false),
        StructField(appStrings(11), LongType, false)
      )
    )

    val _sources = StructType(
      Array(
        StructField(appStrings(8), IntegerType, false),
        StructField(appStrings(0), IntegerType, false),
        StructField(appStrings(7), IntegerType, false),
        StructField(appStrings(12), DoubleType, false),
        StructField(appStrings(10), DoubleType, false),
        StructField(appStrings(6), DoubleType, false)
      )
    )

    // The context is created first, so the getOrCreate call below reuses it and its master
    // setting.
    new SparkContext(
      new SparkConf()
        .setAppName(appStrings(4))
        .setMaster(
          Option(
            System.getenv(appStrings(3))
          ).getOrElse(new CaptionSupplier()())
        )
    )

    val temporaryTableName = appStrings(5)

    implicit val sparkSession : SparkSession =
      SparkSession.builder.getOrCreate

    sparkSession.read
      .schema(_schema)
      .csv(appStrings(1))
      .createTempView(temporaryTableName)

    // The s interpolator places the view name right after the template string.
    Array(
      StringContext(appStrings(13), "").s(temporaryTableName)
    ).foreach(new SqlRunner(sparkSession))
  }

  /**
   * Fills a 14-entry table from two encoded segments, writing on across both of them. In each
   * segment, the first slice is firstMode characters long, and the character after each slice
   * gives the next slice's length.
   */
  private final val appStrings: Array[java.lang.String] = {
    val keys = Array(8, 64, 44, 47, 67, 86, 119)
    val result = new Array[java.lang.String](14)
    var position = 0
    // two encoded segments, each with its own key and length of the first slice
    for ((value, key, firstMode) <- Seq(("", 32, 3), ("", 13, 4))) {
      val count = value.length
      var offset = -1
      var mode = firstMode
      do {
        // This step skips the length character that was read after the previous slice.
        offset += 1
        result(position) = {
          val slice = value.substring(offset, offset + mode).toCharArray
          var index = 0
          while (index < slice.length) {
            val next = slice(index).toInt
            // Each character is XORed with the segment key and a rolling key; for example, index 8
            // uses keys(1), since 8 % 7 is 1.
            val `val` = next ^ (key ^ keys(index % keys.length))
            slice(index) = `val`.toChar
            index += 1
          }
          new java.lang.String(slice).intern
        }
        position += 1
        offset += mode
        if (offset < count) {
          mode = value.charAt(offset).toInt
        }
      } while (offset < count)
    }
    result
  }
}
