/*
 * A public facade that forwards each call unchanged to HiveTypeConverter, so code outside the
 * catalog package can parse and format Hive and Spark type strings.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType

object SparkTypeUtil {

  def parseHiveType(s: String): DataType =
    HiveTypeConverter.parseHiveType(s)

  def formatHiveType(dataType: DataType, nullable: Boolean): String =
    HiveTypeConverter.formatHiveType(dataType, nullable)

  def formatType(dataType: DataType): String =
    HiveTypeConverter.formatType(dataType)

  def formatSparkType(dataType: DataType, nullable: Boolean): String =
    HiveTypeConverter.formatSparkType(dataType, nullable)

  def parseSparkType(s: String): DataType =
    HiveTypeConverter.parseSparkType(s)
}
