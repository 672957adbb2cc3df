/*
 * Converts between text type names and Spark SQL DataTypes in both directions. Every key, type
 * name and error prefix comes from one string table, built once when the object initializes by
 * XOR-decoding packed blocks; the methods below only index into that table. parseDataType and
 * parseShortType turn text into types and throw EventException on anything unmatched. typeName,
 * typeSignature and typeDescriptor render a type as text, recursing into array elements and into
 * map keys and values.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._

import com.ibm.event.EventException

/**
 * Object to convert string type into one of Spark's types.
 */
private[event] object DataTypeConverter {

  // Packed string table, unpacked once when the object is initialized.
  private val strings: Array[String] = {
    // The table has 48 slots, and count marks the next free one across both unpack calls, so the
    // second block's entries land right after the first block's.
    val table = new Array[String](48)
    var count = 0

    def decode(chars: String, key: Int): String = {
      val cs = chars.toCharArray
      var i = 0
      while (i < cs.length) {
        // The mask repeats every seven characters, so position 7 uses the same mask as position 0;
        // each character is XORed with the block key combined with that mask.
        val mask = (i % 7) match {
          case 0 => 67
          case 1 => 12
          case 2 => 34
          case 3 => 116
          case 4 => 74
          case 5 => 116
          case _ => 37
        }
        cs(i) = (cs(i) ^ (key ^ mask)).toChar
        i += 1
      }
      // Interning lets equal decoded strings share one instance, but the match cases below compare
      // with equals, so matching does not rely on it.
      new String(cs).intern()
    }

    // Every entry after the first one of a block is prefixed by its length.
    def unpack(packed: String, firstLength: Int, key: Int): Unit = {
      // Only the first entry's length comes from the caller; after each entry, the next character
      // of packed is read as a number giving the following entry's length. With firstLength 3,
      // characters 0 to 2 form entry one, character 3 holds the next length, and decoding resumes
      // at position 4.
      var length = firstLength
      var pos = 0
      var more = true
      while (more) {
        table(count) = decode(packed.substring(pos, pos + length), key)
        count += 1
        pos += length
        // Unpacking ends when pos lands exactly on the end of packed.
        if (pos < packed.length) {
          length = packed.charAt(pos)
          pos += 1
        } else more = false
      }
    }

    unpack("", 3, 72)
    unpack("", 2, 113)
    table
  }

  /**
   * These are vals so that the backticked patterns in parseDataType compare against them by
   * equality instead of binding new variables.
   */
  private val longTypeKey = strings(33)
  private val integerTypeKey = strings(4)
  private val shortTypeKey = strings(30)
  private val byteTypeKey = strings(37)
  private val stringTypeKey = strings(34)
  private val doubleTypeKey = strings(27)
  private val floatTypeKey = strings(44)
  private val dateTypeKey = strings(23)
  private val booleanTypeKey = strings(31)
  private val timestampTypeKey = strings(3)
  private val stringAliasKey = strings(20)
  private val otherStringAliasKey = strings(47)
  private val longAliasKey = strings(10)

  /**
   * Matching is exact and case-sensitive, and several keys share a type: three give StringType and
   * two give LongType. Any other input, null included, throws EventException with the input
   * appended to the message prefix.
   */
  def parseDataType(s: String): DataType = s match {
    case `longTypeKey`         => LongType
    case `integerTypeKey`      => IntegerType
    case `shortTypeKey`        => ShortType
    case `byteTypeKey`         => ByteType
    case `stringTypeKey`       => StringType
    case `doubleTypeKey`       => DoubleType
    case `floatTypeKey`        => FloatType
    case `dateTypeKey`         => DateType
    case `booleanTypeKey`      => BooleanType
    case `timestampTypeKey`    => TimestampType
    case `stringAliasKey`      => StringType
    case `otherStringAliasKey` => StringType
    case `longAliasKey`        => LongType
    case _ => throw new EventException(strings(26) + s)
  }

  private val longShortKey = strings(12)
  private val integerShortKey = strings(39)

  /**
   * Accepts only two keys, one for long and one for integer; anything else throws with the input
   * appended.
   */
  def parseShortType(s: String): DataType = s match {
    case `longShortKey`    => LongType
    case `integerShortKey` => IntegerType
    case _ => throw new EventException(strings(2) + s)
  }

  /**
   * Returns short signature of the dataType.
   */
  def typeSignature(dataType: DataType, nullable: Boolean): String = {
    // Every level of the signature gets a marker for its own nullability, placed after the type
    // name or after the array or map prefix.
    val marker = if (nullable) strings(43) else strings(13)
    dataType match {
      case a: ArrayType => strings(25) + marker +
        typeSignature(a.elementType, a.containsNull)
      case m: MapType => strings(0) + marker +
        typeSignature(m.keyType, nullable = false) +
        typeSignature(m.valueType, m.valueContainsNull)
      case _ => typeName(dataType) + marker
    }
  }

  /**
   * Returns the short name of the DataType representing in the eventstore.
   */
  def typeName(dataType: DataType): String = dataType match {
    case ByteType      => strings(40)
    case ShortType     => strings(14)
    case IntegerType   => strings(24)
    case LongType      => strings(36)
    case StringType    => strings(16)
    case DoubleType    => strings(18)
    case DateType      => strings(6)
    case TimestampType => strings(9)
    case FloatType     => strings(1)
    case BooleanType   => strings(45)
    // Arrays and maps are named by a prefix followed by their component names, recursively and
    // with no nullability; types such as StructType or DecimalType fall through and throw.
    case ArrayType(elementType, _) => strings(17) + typeName(elementType)
    case MapType(keyType, valueType, _) =>
      strings(7) + typeName(keyType) + typeName(valueType)
    case _ => throw new EventException(strings(42) + dataType.typeName)
  }

  private val nullSuffix = ""
  private val notNullSuffix = strings(15)
  /**
   * Returns type descriptor of the DataType.
   */
  def typeDescriptor(dataType: DataType, nullable: Boolean): String = {
    // Nullable types get nullSuffix and non-nullable ones get notNullSuffix. Recursion follows the
    // same rules as typeSignature, with map keys always non-nullable.
    val suffix = if (nullable) nullSuffix else notNullSuffix
    dataType match {
      case ByteType      => strings(21) + suffix
      case ShortType     => strings(41) + suffix
      case IntegerType   => strings(28) + suffix
      case LongType      => strings(8) + suffix
      case DoubleType    => strings(22) + suffix
      case DateType      => strings(46) + suffix
      case TimestampType => strings(35) + suffix
      case FloatType     => strings(19) + suffix
      case BooleanType   => strings(29) + suffix
      case StringType    => strings(11) + suffix

      case ArrayType(elementType, containsNull) =>
        strings(5) + suffix + typeDescriptor(elementType, containsNull)
      case MapType(keyType, valueType, valueContainsNull) =>
        strings(38) + suffix + typeDescriptor(keyType, nullable = false) +
        typeDescriptor(valueType, valueContainsNull)
      case _ => throw new EventException(strings(32) + dataType.typeName)
    }
  }
}
