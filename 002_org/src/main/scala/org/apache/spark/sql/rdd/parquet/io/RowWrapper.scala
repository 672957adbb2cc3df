/*
 * Presents an external Row as a Catalyst internal row, so the Parquet write support can read it
 * without building a new row. Fields are converted on each access according to the schema. copy
 * detaches the result from later wrap calls.
 */
package org.apache.spark.sql.rdd.parquet.io

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.CatalystTypeConverters
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.types.{ArrayType, DateType, DecimalType, MapType, StringType, StructType, TimestampType, UserDefinedType}

class RowWrapper(val schema: StructType) extends GenericInternalRow {

  var row: Row = _

  def wrap(row: Row): Unit = {
    this.row = row
  }

  override val numFields: Int = schema.size

  override protected def genericGet(i: Int): Any = {
    val value = row.get(i)
    val dataType = schema.apply(i).dataType
    // Strings, dates, timestamps, decimals and nested types need Catalyst conversion, and
    // user-defined types are rejected. Other types, such as ints, pass through unchanged.
    dataType match {
      case _: ArrayType | _: MapType | _: StructType | StringType |
           DateType | TimestampType | _: DecimalType =>
        CatalystTypeConverters.convertToCatalyst(value)
      case _ =>
        dataType match {
          case _: UserDefinedType[_] => throw new RuntimeException(unsupportedTypeMessage)
          case _ => value
        }
    }
  }

  override def copy(): GenericInternalRow = {
    // With no row wrapped, the copy is an empty wrapper. Otherwise the row is copied too, so the
    // result outlives the next wrap.
    if (row == null) {
      return new RowWrapper(schema)
    } else {
      val rowWrapper = new RowWrapper(schema)
      rowWrapper.wrap(row.copy())
      return rowWrapper
    }
  }

  private val unsupportedTypeMessage = ""
}
