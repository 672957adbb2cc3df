package com.ibm.event.datasource

import java.nio.ByteBuffer
import java.nio.charset.Charset

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.util.{ArrayData, MapData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import com.ibm.event.EventException
import com.ibm.event.catalog.TypeMapping

final class MutableVarchar extends MutableValue {
  var value: Array[Byte] = _
  /**
   * Decodes the bytes as UTF-8 each time the value is boxed.
   */
  override def boxed: Any = if (isNull) null else UTF8String.fromString(new String(value, Charset.forName("UTF-8")))
  override def update(v: Any): Unit = {
    isNull = false
    // Throws ClassCastException unless v is an Array[Byte]; null is expressed only through isNull.
    value = v.asInstanceOf[Array[Byte]]
  }
  override def copy() : MutableVarchar = {
    val newCopy = new MutableVarchar
    newCopy.isNull = this.isNull
    // Shallow copy: both holders share one byte array, so changing its contents affects both.
    newCopy.value = this.value
    newCopy
  }
}

final class MutableArray extends MutableValue {
  var value: ArrayData = _
  override def boxed: Any = if (isNull) null else value
  override def update(v: Any): Unit = {
    isNull = false
    value = v.asInstanceOf[ArrayData]
  }
  override def copy() : MutableArray = {
    val newCopy = new MutableArray
    newCopy.isNull = this.isNull
    newCopy.value = this.value
    newCopy
  }
}

final class MutableMap extends MutableValue {
  var value: MapData = _
  override def boxed: Any = if (isNull) null else value
  override def update(v: Any): Unit = {
    isNull = false
    value = v.asInstanceOf[MapData]
  }
  override def copy() : MutableMap = {
    val newCopy = new MutableMap
    newCopy.isNull = this.isNull
    newCopy.value = this.value
    newCopy
  }
}

abstract class GeneratedCodeBaseClass {
  def parse(values: Array[MutableValue], buffer: ByteBuffer, start: Int): Int
}

/**
 * Reads one row of a stride into the values. The stride schema names each column's stride type
 * (TypeMapping.getEventTypeForSiql, comma-separated): I1, I2, I4, I8, RE (float), DO (double),
 * BO (one byte, 0 or 1), DA (I4 days), TS (I8 microseconds) or VS (I4 byte length, then UTF-8).
 * A column whose type does not end in [NN] starts with a byte that is 1 for null (then nothing
 * follows) and 0 for a value. Numbers are little-endian and are converted to the column's type.
 */
final class StrideParser(strideSchema: String, schema: StructType) extends GeneratedCodeBaseClass {
  private val codes: Array[String] =
    if (strideSchema.isEmpty) Array.empty else strideSchema.split(",").map(_.trim)
  private val nullable = codes.map(!_.endsWith("[NN]"))
  private val kinds = codes.map(_.stripSuffix("[NN]"))
  private val types = schema.fields.map(_.dataType)

  override def parse(values: Array[MutableValue], buffer: ByteBuffer, start: Int): Int = {
    if (codes.length != values.length) {
      throw new EventException(s"stride schema '$strideSchema' does not match ${schema.simpleString}")
    }
    var position = start
    var i = 0
    while (i < values.length) {
      if (nullable(i) && { position += 1; buffer.get(position - 1) == 1 }) {
        values(i).isNull = true
      } else {
        val value: Any = kinds(i) match {
          case "I1" => position += 1; buffer.get(position - 1).toLong
          case "I2" => position += 2; buffer.getShort(position - 2).toLong
          case "I4" | "DA" => position += 4; buffer.getInt(position - 4).toLong
          case "I8" | "TS" => position += 8; buffer.getLong(position - 8)
          case "RE" => position += 4; buffer.getFloat(position - 4).toDouble
          case "DO" => position += 8; buffer.getDouble(position - 8)
          case "BO" => position += 1; buffer.get(position - 1) != 0
          case "VS" =>
            val length = buffer.getInt(position)
            val bytes = new Array[Byte](length)
            var b = 0
            while (b < length) { bytes(b) = buffer.get(position + 4 + b); b += 1 }
            position += 4 + length
            bytes
          case other => throw new EventException("unknown stride type " + other)
        }
        values(i).update(convert(value, types(i)))
      }
      i += 1
    }
    position
  }

  private def convert(value: Any, dataType: DataType): Any = (value, dataType) match {
    case (n: Long, ByteType) => n.toByte
    case (n: Long, ShortType) => n.toShort
    case (n: Long, IntegerType | DateType) => n.toInt
    case (n: Long, FloatType) => n.toFloat
    case (n: Long, DoubleType) => n.toDouble
    case (d: Double, FloatType) => d.toFloat
    case (d: Double, LongType) => d.toLong
    case (d: Double, IntegerType) => d.toInt
    case (v, _) => v
  }
}

/**
 * An InternalRow over the strides of a query reply: setBuffer places it on the first row of a
 * stride, advanceCursorSuccessful moves it to the next one.
 */
class EventMutableRow(schema: StructType, strideSchema: String) extends MutableRow {

  def this(schema: StructType) = this(schema,
    schema.fields.map(f => TypeMapping.getEventTypeForSiql(f.dataType, f.nullable)).mkString(","))

  private val values: Array[MutableValue] = schema.fields.map(_.dataType match {
    case ByteType => new MutableByte
    case ShortType => new MutableShort
    case IntegerType | DateType => new MutableInt
    case LongType | TimestampType => new MutableLong
    case FloatType => new MutableFloat
    case DoubleType => new MutableDouble
    case BooleanType => new MutableBoolean
    case StringType => new MutableVarchar
    case other => throw new EventException("no stride value for " + other.simpleString)
  })

  private val parser: GeneratedCodeBaseClass = new StrideParser(strideSchema, schema)
  private var buffer: ByteBuffer = _
  private var position = 0
  private var end = 0

  def setBuffer(buffer: ByteBuffer, start: Int, len: Int): Unit = {
    this.buffer = buffer
    end = start + len
    position = parser.parse(values, buffer, start)
  }

  /** True when the stride holds a row after the current one. */
  def hasMoreRows: Boolean = position < end

  def advanceCursorSuccessful(): Boolean =
    if (position < end) {
      position = parser.parse(values, buffer, position)
      true
    } else {
      false
    }

  override def numFields: Int = values.length

  override protected def genericGet(ordinal: Int): Any = values(ordinal).boxed

  override def setNullAt(i: Int): Unit = values(i).isNull = true

  override def update(i: Int, value: Any): Unit =
    if (value == null) setNullAt(i) else values(i).update(value)
}
