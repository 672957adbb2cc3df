package com.ibm.event.example

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{count, lit, max, min}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types.{ArrayType, MapType, StructType}

/**
 * Validates the synopsis of one table: the row count and the minimum and maximum of each column
 * that the engine answers through the session must equal those of the table's groomed files,
 * which lie under <dbPrefixPath>/data/<table>/groomed (the layout the roller reads). Only columns
 * stored with the same type in the files are compared. Returns 0 when they agree, else -1.
 */
class SynopsisValidation {

  def synopsisValidationMain(sc: SparkContext, session: EventSession, dbName: String,
      tableName: String, dbPrefixPath: String, debug: Boolean): Int = {
    val table = session.loadEventTable(tableName)
    val groomed = session.read.parquet(s"$dbPrefixPath/data/$tableName/groomed")
    val fileTypes = groomed.schema.fields.map(f => f.name -> f.dataType).toMap
    val columns = table.schema.fields.filter { f =>
      fileTypes.get(f.name).contains(f.dataType) && (f.dataType match {
        case _: ArrayType | _: MapType | _: StructType => false
        case _ => true
      })
    }.map(_.name)

    def synopsis(df: DataFrame): Row =
      df.agg(count(lit(1)), columns.flatMap(c => Seq(min(c), max(c))): _*).head()

    val fromEngine = synopsis(table)
    val fromFiles = synopsis(groomed)
    if (debug) {
      println(s"synopsis of $dbName.$tableName (count, then min and max of ${columns.mkString(", ")})")
      println(s"  engine: $fromEngine")
      println(s"  files:  $fromFiles")
    }
    if (fromEngine == fromFiles) 0
    else {
      println(s"synopsis validation failed for $dbName.$tableName: $fromEngine != $fromFiles")
      -1
    }
  }
}
