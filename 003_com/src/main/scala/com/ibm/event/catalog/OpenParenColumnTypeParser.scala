package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType

/**
 * Parses an opening parenthesis and then the ColumnTypeThunk's parser, keeping only the (DataType,
 * Int) result.
 */
final class OpenParenColumnTypeParser
  extends (() => DdlParser#Parser[(DataType, Int)]) with Serializable
{
  def apply() = DdlParser.instance.literal("(") ~> new ColumnTypeThunk(this).apply()
}
