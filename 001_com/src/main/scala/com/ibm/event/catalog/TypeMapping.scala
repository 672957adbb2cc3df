/*
 * Translates column types between Spark SQL DataTypes and the event catalog's string type names.
 * getSimpleSparkTypeForSchema turns a schema name into a Spark type. getEventTypeForSchema goes
 * the other way: its two-argument form adds a nullability marker and recurses into array and map
 * children, and its one-argument form gives bare names. getEventTypeForSiql builds a shorter
 * two-letter encoding that marks only non-null types. Unknown names or types throw EventException.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._
import com.ibm.event.EventException

object TypeMapping {

  /**
    * Returns the Spark data type of simple (non-nested) types of table schema used by the Scala API
    * of event catalog (which is based on Spark).
    */
  def getSimpleSparkTypeForSchema(t: String): DataType = t match {
    case "Int8"            => LongType
    case "Int4"            => IntegerType
    case "Int2"            => ShortType
    case "Int1"            => ByteType
    case "String"          => StringType
    case "Double"          => DoubleType
    case "Real"            => FloatType
    case "Date"            => DateType
    case "Boolean"         => BooleanType
    case "TimeStamp"       => TimestampType
    // Both string variants collapse to StringType, so the reverse mapping returns plain "String"
    // rather than the original name; likewise "VersionTime" comes back as "Int8".
    case "FixLenString"    => StringType // java.lang.String
    case "VarString"       => StringType // java.lang.String
    case "VersionTime"     => LongType
    case _ => throw new EventException("Unrecognized IBM Event Store type: " + t)
  }

  /**
   * Child nullability comes from the container's own flag, not the outer one:
   * ArrayType(IntegerType, containsNull = false) with nullable = true gives
   * "Array[Null](Int4[NotNull])".
   */
  def getEventTypeForSchema(t: DataType, nullable: Boolean): String = {
    val nullCode = if (nullable) "[Null]" else "[NotNull]"
    t match {
      case ArrayType(elementType, containsNull) =>
        "Array" + nullCode + "(" + getEventTypeForSchema(elementType, containsNull) + ")"
      case MapType(keyType, valueType, valueContainsNull) =>
        // the key cannot be null
        "Map" + nullCode + "(" +
          s"${getEventTypeForSchema(keyType, nullable = false)}," +
          s"${getEventTypeForSchema(valueType, valueContainsNull)}" +
          ")"
      // Scalars get the bare name plus the marker, e.g. LongType non-nullable gives
      // "Int8[NotNull]".
      case _ => s"${getEventTypeForSchema(t)}" + nullCode
    }
  }

  def getEventTypeForSchema(t: DataType): String = {
    t match {
      case ByteType      => "Int1"
      case ShortType     => "Int2"
      case IntegerType   => "Int4"
      case LongType      => "Int8"
      case StringType    => "String"
      case DoubleType    => "Double"
      case DateType      => "Date"
      case TimestampType => "TimeStamp"
      case FloatType     => "Real"
      case BooleanType   => "Boolean"
      // Unlike the two-argument form, nested names here carry no nullability markers.
      case ArrayType(elementType, _) =>
        s"Array(${getEventTypeForSchema(elementType)})"
      case MapType(keyType, valueType, _) =>
        s"Map(${getEventTypeForSchema(keyType)}," +
          s"${getEventTypeForSchema(valueType)})"
      case _ => throw new EventException("Unsupported Spark Type: " + t.typeName)
    }
  }

  def getEventTypeForSiql(t: DataType, nullable: Boolean): String = {
    // Nullable types carry no suffix, only non-nullable ones get "[NN]".
    val nullCode = if (nullable) {
      ""
    } else {
      "[NN]"
    }
    t match {
      case ByteType                       => "I1" + nullCode
      case ShortType                      => "I2" + nullCode
      case IntegerType                    => "I4" + nullCode
      case LongType                       => "I8" + nullCode
      case DoubleType                     => "DO" + nullCode
      case DateType                       => "DA" + nullCode
      case TimestampType                  => "TS" + nullCode
      case FloatType                      => "RE" + nullCode
      case BooleanType                    => "BO" + nullCode
      case StringType                     => "VS" + nullCode
      case ArrayType(elementType, containsNull) =>
        "AR" + nullCode + "(" + getEventTypeForSiql(elementType, containsNull) + ")"
      // Example: MapType(StringType, DoubleType, true) with nullable = false gives
      // "MA[NN](VS[NN],DO)".
      case MapType(keyType, valueType, valueContainsNull) =>
        // the key cannot be null
        "MA" + nullCode + "(" +
          s"${getEventTypeForSiql(keyType, nullable = false)}," +
          s"${getEventTypeForSiql(valueType, valueContainsNull)}" +
          ")"
      case _ => throw new EventException("Unsupported Spark Type: " + t.typeName)
    }
  }

  /**
   * Only the exact lowercase names "long" and "integer" are accepted; anything else throws.
   */
  def getSparkTypeForScala(t: String): DataType = t match {
    case "long"    => LongType
    case "integer" => IntegerType
    case _ => throw new EventException("Unrecognized IBM Event Store type: " + t)
  }

}
