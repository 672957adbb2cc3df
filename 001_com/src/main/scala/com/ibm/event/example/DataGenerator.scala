package com.ibm.event.example

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/**
 * Generates rows for a table schema. Row i (counting from offset) takes every column value from
 * i, so rows of one call, and of calls over disjoint offset ranges, have distinct keys.
 * With withNulls, every tenth row has null in the nullable columns.
 */
object DataGenerator {

  def generateRows(schema: StructType, numRows: Int, offset: Int = 0,
      withNulls: Boolean = false): Seq[Row] = {
    (offset until offset + numRows).map { i =>
      Row.fromSeq(schema.fields.map { field =>
        if (withNulls && field.nullable && i % 10 == 9) null else value(field.dataType, i)
      })
    }
  }

  def value(dataType: DataType, i: Long): Any = dataType match {
    case IntegerType => i.toInt
    case LongType => i
    case FloatType => i.toFloat + 0.5f
    case DoubleType => i.toDouble + 0.5
    case StringType => s"s$i"
    case BooleanType => i % 2 == 0
    case ArrayType(elementType, _) => Seq(value(elementType, i), value(elementType, i + 1))
    case MapType(keyType, valueType, _) => Map(value(keyType, i) -> value(valueType, i))
    case other => throw new IllegalArgumentException(s"DataGenerator has no values for $other")
  }
}
