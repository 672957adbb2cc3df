package org.apache.spark.sql.hive.thriftserver.ibm.event

import org.apache.spark.sql.types._

object EventSparkSQLCLIServiceUtils {

  //  JAVA
  //  Type | Value
  //  BIT | -7
  //  TINYINT | -6
  //  SMALLINT | 5
  //  INTEGER | 4
  //  BIGINT |-5
  //  FLOAT | 6
  //  REAL | 7
  //  DOUBLE | 8
  //  NUMERIC | 2
  //  DECIMAL |3
  //  CHAR | 1
  //  VARCHAR | 12
  //  LONGVARCHAR | -1
  //  DATE | 91
  //  TIME | 92
  //  TIMESTAMP | 93
  //  BINARY | -2
  //  VARBINARY | -3
  //  LONGVARBINARY | -4
  //  NULL | 0
  //  OTHER | 1111
  //  JAVA_OBJECT | 2000
  //  DISTINCT | 2001
  //  STRUCT | 2002
  //  ARRAY | 2003
  //  BLOB | 2004
  //  CLOB | 2005
  //  REF | 2006

  def obtainColumnTypeAndSize(c: StructField): (Int, String, Int) = {

    // Returns (java.sql.Types code, Spark type name, size in bytes), and the name is passed
    // through unchanged.
    val dataType = c.dataType.typeName

    // See table above for information on Java to DB column types
    c.dataType match {
      // 16 is java.sql.Types.BOOLEAN, which the table above leaves out.
      case BooleanType => {
        (16, dataType, 1)
      }
      case ByteType => {
        (-6, dataType, 1)
      }
      case ShortType => {
        (5, dataType, 2)
      }
      case IntegerType => {
        (4, dataType, 4)
      }
      case LongType => {
        (-5, dataType, 8)
      }
      case FloatType => {
        (6, dataType, 4)
      }
      case DoubleType => {
        (8, dataType, 8)
      }
      case _: DecimalType => {
        (3, dataType, 8)
      }
      case DateType => {
        (91, dataType, 4)
      }
      case TimestampType => {
        (93, dataType, 8)
      }
      // Strings are reported as CLOB, and since StringType carries no length, the size is
      // Int.MaxValue.
      case StringType => {
        (2005, dataType, Int.MaxValue)
      }
      // Any other type, such as binary, array, map or struct, is reported as CHAR with size 8.
      case _ => {
        // default type
        (1, dataType, 8)
      }
    }
  }
}
