package com.ibm.event.catalog

import org.apache.spark.sql.types._

import scala.util.parsing.combinator._

/**
 * Helper class to parse a column definition: the data type and an
 * optional nullability flag.
 */
@SerialVersionUID(0L)
final class ColumnTypeNullableParser extends Function1[Parsers#`~`[String, Option[Boolean]], (DataType, Boolean)]
  with Serializable {
  import DataTypeConverter._
  override def apply(tilde: Parsers#`~`[String, Option[Boolean]]): (DataType, Boolean) = {
    val typeName = tilde._1
    val flag = tilde._2
    (parseDataType(typeName), DdlParser.instance.optionFlag(flag))
  }
}
