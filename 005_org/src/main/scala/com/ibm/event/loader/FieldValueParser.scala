/*
 * Converts one raw text field into the typed value its Spark schema field declares, turning empty
 * text into null for nullable fields and into an error otherwise. The error message and the date
 * patterns come from a companion table that is decoded once, when the object first initializes.
 */
package com.ibm.event.loader

import java.sql.{Timestamp, Date}
import java.text.SimpleDateFormat

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.types._

class FieldValueParser extends (((StructField, String)) => Any) with Serializable {
  def apply(tuple: (StructField, String)): Any = tuple match { case (field, value) =>
    // Only the exact empty string counts as missing; whitespace falls through to the type parse,
    // where numeric conversions throw NumberFormatException.
    if ("" == value) {
      if (field.nullable) null
      else {throw new Exception(s"${FieldValueParser.strings(1)}${field.name}${FieldValueParser.strings(0)}")}
    } else field.dataType match {
      case IntegerType => value.toInt
      case LongType => value.toLong
      case DoubleType => value.toDouble
      case FloatType => value.toFloat
      case ShortType => value.toShort
      case ByteType => value.toByte
      case BooleanType => value.toBoolean
      case StringType => value
      case TimestampType =>
        // A new formatter on each call means no instance is shared by parallel page storing, since
        // SimpleDateFormat is not thread-safe.
        val dateFormat = new SimpleDateFormat(FieldValueParser.strings(2))
        new Timestamp(dateFormat.parse(value).getTime)
      case DateType =>
        val dateFormat = new SimpleDateFormat(FieldValueParser.strings(3))
        new Date(dateFormat.parse(value).getTime)
    }
  }
}

object FieldValueParser {
  // decodes one obfuscated blob of length-prefixed entries
  private def decode(blob: String, firstLength: Int, seed: Int): Seq[String] = {
    val key = Array(9, 90, 125, 24, 125, 3, 10)
    val decoded = ArrayBuffer[String]()
    var pos = 0
    var length = firstLength
    var done = false
    while (!done) {
      // Each entry is XORed char by char with seed ^ key(j % 7); the blob char after it gives the
      // length of the next entry.
      val chars = blob.substring(pos, pos + length).toCharArray
      for (j <- chars.indices) chars(j) = (chars(j) ^ (seed ^ key(j % 7))).toChar
      decoded += new String(chars).intern
      pos += length
      if (pos < blob.length) {
        length = blob.charAt(pos)
        pos += 1
      } else done = true
    }
    decoded
  }

  // message fragments and date patterns
  private val strings: Array[String] = (decode("", 3, 7) ++ decode("", 21, 4)).toArray
}
