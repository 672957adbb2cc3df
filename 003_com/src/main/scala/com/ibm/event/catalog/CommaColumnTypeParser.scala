/*
 * Parses a comma and then a data type, keeping only the (DataType, Int) result and discarding the
 * comma.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType

final class CommaColumnTypeParser
  extends (() => DdlParser#Parser[(DataType, Int)]) with Serializable
{
  def apply() = DdlParser.instance.literal(",") ~> DdlParser.instance.dataTypeParser
}
