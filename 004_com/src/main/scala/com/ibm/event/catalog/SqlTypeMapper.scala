package com.ibm.event.catalog

import com.ibm.event.CatalogException
import org.apache.spark.sql.types._

/*
 * This object contains mapping functionality
 * to convert between Spark SQL types and the
 * type names used by the event store catalog
 */
object SqlTypeMapper {

  /*
   * Type names and messages are kept encoded and decoded once
   * when the object is initialized
   */
  private val strings: Array[String] = {
    val decoded = new Array[String](47)
    var count = 0
    // a blob holds length-prefixed segments; the first segment's length is passed in
    def decodeBlob(blob: String, firstLength: Int, key: Int): Unit = {
      var position = 0
      var segmentLength = firstLength
      var more = true
      while (more) {
        val chars = blob.substring(position, position + segmentLength).toCharArray
        var j = 0
        while (j < chars.length) {
          chars(j) = (chars(j) ^ (key ^ mask(j % 7))).toChar
          j += 1
        }
        decoded(count) = new String(chars).intern()
        count += 1
        position += segmentLength
        if (position < blob.length) {
          segmentLength = blob.charAt(position)
          position += 1
        } else {
          more = false
        }
      }
    }
    decodeBlob("", 6, 110)
    decodeBlob("", 9, 16)
    decoded
  }

  private def mask(index: Int): Int = index match {
    case 0 => 127
    case 1 => 93
    case 2 => 8
    case 3 => 115
    case 4 => 17
    case 5 => 31
    case _ => 85
  }

  /*
   * Parse a key type name back to either
   * LongType or IntegerType
   */
  def parseKeyType(keyType: String): DataType = keyType match {
    case _ if strings(22) == keyType => LongType
    case _ if strings(15) == keyType => IntegerType
    case _ => throw new CatalogException(strings(34) + keyType)
  }

  /*
   * Parse table column type names as they
   * appear in the catalog back to Spark SQL types
   */
  def parseDataType(dataType: String): DataType = dataType match {
    case _ if strings(17) == dataType => LongType
    case _ if strings(42) == dataType => IntegerType
    case _ if strings(19) == dataType => ShortType
    case _ if strings(25) == dataType => ByteType
    case _ if strings(8) == dataType => StringType
    case _ if strings(13) == dataType => DoubleType
    case _ if strings(7) == dataType => FloatType
    case _ if strings(27) == dataType => DateType
    case _ if strings(32) == dataType => BooleanType
    case _ if strings(41) == dataType => TimestampType
    case _ if strings(1) == dataType => StringType
    case _ if strings(11) == dataType => StringType
    case _ => throw new CatalogException(strings(21) + dataType)
  }

  /*
   * Convert data type to SQL type representation.
   * A qualifier is appended to the type string if the
   * data type is marked as non-nullable
   */
  def toSqlType(dataType: DataType, nullable: Boolean): String = {
    val nullQualifierStr = if (nullable) "" else strings(26)
    dataType match {
      case ByteType => strings(9) + nullQualifierStr
      case ShortType => strings(10) + nullQualifierStr
      case IntegerType => strings(24) + nullQualifierStr
      case LongType => strings(28) + nullQualifierStr
      case DoubleType => strings(39) + nullQualifierStr
      case DateType => strings(38) + nullQualifierStr
      case TimestampType => strings(16) + nullQualifierStr
      case FloatType => strings(23) + nullQualifierStr
      case BooleanType => strings(20) + nullQualifierStr
      case StringType => strings(40) + nullQualifierStr
      case ArrayType(elementType, containsNull) =>
        StringContext(strings(12), "", "").s(nullQualifierStr, toSqlType(elementType, containsNull))
      case MapType(keyType, valueType, valueContainsNull) =>
        StringContext(strings(43), "", "", "").s(nullQualifierStr, toSqlType(keyType, nullable = false),
          toSqlType(valueType, valueContainsNull))
      case _ => throw new CatalogException(strings(37) + dataType.typeName)
    }
  }

  /*
   * This method returns the catalog type name of a data type.
   * Array and map types are named recursively from their
   * element, key and value types
   */
  def toTypeName(dataType: DataType): String = {
    dataType match {
      case ByteType => strings(31)
      case ShortType => strings(46)
      case IntegerType => strings(3)
      case LongType => strings(36)
      case StringType => strings(14)
      case DoubleType => strings(0)
      case DateType => strings(6)
      case TimestampType => strings(45)
      case FloatType => strings(29)
      case BooleanType => strings(4)
      case ArrayType(elementType, _) => StringContext(strings(33), "").s(toTypeName(elementType))
      case MapType(keyType, valueType, _) => StringContext(strings(2), "", "").s(toTypeName(keyType), toTypeName(valueType))
      case _ => throw new CatalogException(strings(30) + dataType.typeName)
    }
  }

  /*
   * As toTypeName, this method returns a catalog type name.
   * In addition, array and map types carry whether they
   * contain nullable elements.
   */
  def toDdlType(dataType: DataType, nullable: Boolean): String = {
    val nullQualifierStr = if (nullable) strings(44) else strings(18)
    dataType match {
      case ArrayType(elementType, containsNull) =>
        StringContext(strings(5), "", "").s(nullQualifierStr, toDdlType(elementType, containsNull))
      case MapType(keyType, valueType, valueContainsNull) =>
        StringContext(strings(35), "", "", "").s(nullQualifierStr, toDdlType(keyType, nullable = false),
          toDdlType(valueType, valueContainsNull))
      case _ => toTypeName(dataType) + nullQualifierStr
    }
  }
}
