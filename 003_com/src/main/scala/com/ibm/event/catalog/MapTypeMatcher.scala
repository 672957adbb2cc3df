/*
 * Partial function over a parsed sequence of an optional prefix, a key type with its flag and a
 * value type with its flag, yielding a MapType plus DdlParser.optionFlag of the prefix.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._

import scala.runtime.AbstractPartialFunction

@SerialVersionUID(0L)
private final class MapTypeMatcher
    extends AbstractPartialFunction[DdlParser.~[DdlParser.~[Option[Any], (DataType, Boolean)], (DataType, Boolean)],
      (DataType, Boolean)] with Serializable {
  /**
   * Matches only when the key type's flag is false; otherwise applyOrElse hands the input to
   * default.
   */
  override def isDefinedAt(x: DdlParser.~[DdlParser.~[Option[Any], (DataType, Boolean)], (DataType, Boolean)]): Boolean = !x._1._2._2
  override def applyOrElse[A1 <: DdlParser.~[DdlParser.~[Option[Any], (DataType, Boolean)], (DataType, Boolean)],
      B1 >: (DataType, Boolean)](x: A1, default: A1 => B1): B1 =
    if (isDefinedAt(x)) {
      (MapType(x._1._2._1, x._2._1, x._2._2), DdlParser.optionFlag(x._1._1))
    } else default(x)
}
