/*
 * Prints one column of a row held in a shared byte buffer, as an `Int => Unit` meant to be applied
 * to each column index in turn. `RowSource` supplies the buffer, the column types, per-column
 * (value offset, null offset) pairs, null flags and a base. `offset` locates the row within the
 * buffer. Each non-null column prints a tab and its value. String, array and map columns are
 * reached through a stored position into a variable area. Null columns print nothing.
 */
package com.ibm.event.oltp

import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/**
 * Serializable so the printer can travel with Spark closures; a type outside the listed cases
 * raises a `MatchError`.
 */
final private class PartitionRowPrinter(source: RowSource, offset: Int)
    extends (Int => Unit) with Serializable {

  import PartitionRowPrinter._

  def apply(i: Int): Unit = source.types(i) match {
    // Every case first asks `source.nulls` about the null slot at `offset + columns(i)._2` with
    // `flags(i)`, and reads the value only from `offset + columns(i)._1` when it is not null.
    case ByteType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.get(
      offset + source.columns(i)._1
    )) }
    // Stored as one byte; any non-zero byte prints as true.
    case BooleanType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + (source.buffer.get(
      offset + source.columns(i)._1
    ) != 0)) }
    case ShortType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getShort(
      offset + source.columns(i)._1
    )) }
    case IntegerType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getInt(
      offset + source.columns(i)._1
    )) }
    case LongType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getLong(
      offset + source.columns(i)._1
    )) }
    case FloatType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getFloat(
      offset + source.columns(i)._1
    )) }
    case DoubleType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getDouble(
      offset + source.columns(i)._1
    )) }
    // Dates and timestamps print as their raw stored Int and Long, with no conversion to calendar
    // text.
    case DateType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getInt(
      offset + source.columns(i)._1
    )) }
    case TimestampType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) { print("\t" + source.buffer.getLong(
      offset + source.columns(i)._1
    )) }
    case StringType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) {
      // The fixed slot of a variable-length column holds a Long position rather than the value.
      val position = source.buffer.getLong(offset + source.columns(i)._1)

      // The data sits 8 bytes past `position + base`; e.g. position 100 with base 16 moves the
      // buffer to 124. This relative move changes the shared buffer's position, which later
      // relative reads depend on, while the absolute `get`s above do not.
      source.buffer.position((position + source.base + 8L).toInt)

      // A 4-byte length comes first, and the relative `get` below then reads exactly that many
      // bytes as UTF-8.
      val bytes = new Array[Byte](source.buffer.getInt())

      source.buffer.get(bytes)

      val string = UTF8String.fromBytes(bytes)

      // The stored position is printed after the string, separated by a label.
      print(s"""\t${string}${labels(1)}$position""")
    }
    // Only the element count is read and printed, wrapped in labels; the elements themselves are
    // not printed.
    case _ : ArrayType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) {
      val position = source.buffer.getLong(offset + source.columns(i)._1)

      source.buffer.position((position + source.base + 8L).toInt)

      val length = source.buffer.getInt()

      print(s"""${labels(6)}$length${labels(0)}""")
      print(s"${labels(5)}")
    }
    // Maps are handled like arrays: the length at `position + base + 8` is printed between labels.
    case _ : MapType => if (!source.nulls.check(
      source.buffer, offset + source.columns(i)._2, source.flags(i)
    )) {
      val position = source.buffer.getLong(offset + source.columns(i)._1)

      source.buffer.position((position + source.base + 8L).toInt)

      val length = source.buffer.getInt()

      print(s"""${labels(3)}$length${labels(2)}""")
      print(s"${labels(4)}")
    }
  }
}

private object PartitionRowPrinter {
  // packed string table, unmasked once when the object is initialised
  private val labels: Array[String] = {
    val decoded = new Array[String](7)
    // Running index across both `readAll` calls, filling the seven label slots in order.
    var count = 0

    def unmask(chunk: String, key: Int): String = {
      val chars = chunk.toCharArray
      for (index <- chars.indices) {
        val mask = (index % 7) match {
          case 0 => 25
          case 1 => 126
          case 2 => 45
          case 3 => 3
          case 4 => 23
          case 5 => 110
          case _ => 64
        }
        // The mask cycles through seven values by `index % 7`; at index 0 with key 82 the char is
        // XORed with `82 ^ 25` = 75.
        chars(index) = (chars(index) ^ (key ^ mask)).toChar
      }
      new String(chars).intern
    }

    // each chunk is preceded by its length, except the first one
    def readAll(blob: String, firstLength: Int, key: Int): Unit = {
      var length = firstLength
      var index = 0
      var more = true
      while (more) {
        decoded(count) = unmask(blob.substring(index, index + length), key)
        count += 1
        index += length
        if (index < blob.length) {
          // A chunk's length is stored as the code value of the char just before it; only the
          // first chunk's length comes from `firstLength`.
          length = blob.charAt(index)
          index += 1
        } else {
          more = false
        }
      }
    }

    readAll("", 2, 82)
    readAll("", 12, 46)

    decoded
  }
}
