/*
 * Turns one raw string into a typed value for a Spark schema field, as a serializable function
 * over (field, string) pairs. An empty string becomes null when the field is nullable; otherwise
 * the field's data type picks the parser. On any failure the error goes to the job's error log,
 * the shared failed flag is set and None is returned instead of a value.
 */
package com.ibm.event.bench

import java.sql.Date
import java.text.{ParseException, SimpleDateFormat}

import org.apache.spark.sql.types._

import scala.runtime.BooleanRef

object FieldValueParser {

  // Messages are kept masked: every character is XORed with its segment key and a mask chosen by position.
  private val messages: Array[String] = {
    // Decoded once when the object initialises; both segments fill one 19-slot array in order, so
    // the second segment's indices continue after the first's.
    val masks = Array(20, 86, 10, 41, 92, 98, 48)
    val decoded = new Array[String](19)
    var count = 0
    for ((packed, firstLength, key) <- List(("", 28, 45), ("", 31, 32))) {
      var position = 0
      var length = firstLength
      var more = true
      while (more) {
        val chars = packed.substring(position, position + length).toCharArray
        for (i <- chars.indices) {
          // The mask cycles every seven characters and restarts at 0 for each entry.
          chars(i) = (chars(i) ^ (key ^ masks(i % 7))).toChar
        }
        decoded(count) = new String(chars).intern
        count += 1
        position += length
        // Each following entry is prefixed by a single character holding its length.
        if (position < packed.length) {
          length = packed.charAt(position)
          position += 1
        } else {
          more = false
        }
      }
    }
    decoded
  }
}

/**
 * The parser only ever sets failed to true and never clears it; index appears only in error text.
 */
final class FieldValueParser(context: SchemaContext, failed: BooleanRef, index: Int) extends
  (((StructField, String)) => Any) with Serializable {

  import FieldValueParser._

  def apply(tuple: (StructField, String)): Any = try {

    tuple match {

      // This is checked before the type cases, so no parser sees an empty string.
      case (StructField(name, _, nullable, _), string) if string == "" =>
        try {

          if (nullable) {
            null
          } else {
            throw new Exception(s"${messages(1)}$name${messages(10)}$index${messages(8)}")
          }
        } catch {
          case exception: IllegalArgumentException => throw exception
        }

      // Java parsing rules apply, so " 12" or "12.0" fails here; the exception is rethrown with
      // the field name and value for the outer catch.
      case (StructField(name, IntegerType, _, _), string) => try {
        string.toInt
      } catch {
        case exception: NumberFormatException =>
          throw new NumberFormatException(s"${messages(3)}$name${messages(13)}$string")
      }

      case (StructField(name, ByteType, _, _), string) => try {
        string.toByte
      } catch {
        case exception: NumberFormatException =>
          throw new NumberFormatException(s"${messages(0)}$name${messages(18)}$string")
      }

      case (StructField(name, FloatType, _, _), string) => try {
        string.toFloat
      } catch {
        case exception: NumberFormatException =>
          throw new NumberFormatException(s"${messages(16)}$name${messages(18)}$string")
      }

      case (StructField(name, ShortType, _, _), string) => try {
        string.toShort
      } catch {
        case exception: NumberFormatException =>
          throw new NumberFormatException(s"${messages(15)}$name${messages(18)}$string")
      }

      case (StructField(name, DoubleType, _, _), string) => try {
        string.toDouble
      } catch {
        case exception: NumberFormatException =>
          throw new NumberFormatException(s"${messages(12)}$name${messages(18)}$string")
      }

      case (StructField(name, LongType, _, _), string) => try {
        string.toLong
      } catch {
        case exception: NumberFormatException =>
          throw new NumberFormatException(s"${messages(5)}$name${messages(18)}$string")
      }

      case (StructField(name, DateType, _, _), string) =>
        // A new SimpleDateFormat is made per call because instances hold mutable parse state.
        val format = new SimpleDateFormat(messages(7))
        try {
          new Date(format.parse(string).getTime)
        } catch {
          case exception: ParseException => throw new ParseException(
            s"${messages(4)}$name${messages(9)}${format.toPattern}${messages(18)}$string",
            exception.getErrorOffset
          )
        }

      // Only "true" or "false" in any letter case are accepted; "yes" throws.
      case (StructField(name, BooleanType, _, _), string) => try {
        string.toBoolean
      } catch {
        case exception: IllegalArgumentException =>
          throw new IllegalArgumentException(s"${messages(17)}$name${messages(18)}$string")
      }
      case (StructField(_, StringType, _, _), string) => string
      // Any other data type, such as TimestampType, fails with the whole tuple in the message.
      case _ => throw new Exception(
        s"${messages(11)}$tuple${messages(14)}$index"
      )
    }
  } catch {
    // Catches every Throwable, including the rewrapped errors above; the message lines are joined
    // with no separator, so "a\nb" is logged as "ab" after the header.
    case exception: Throwable =>
      failed.elem = true
      context.job.config.errorLog.write(
        context.job.config.errorTarget,
        (List(s"${messages(6)}$index${messages(2)}") ++ exception.getMessage.split("\n"))
          .mkString("")
      )
      None
  }
}
