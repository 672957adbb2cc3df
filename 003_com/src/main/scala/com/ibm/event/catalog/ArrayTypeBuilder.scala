/*
 * Turns a parsed optional integer and an element type with its nullability flag into a Spark
 * ArrayType, paired with instance.optionFlag applied to that integer.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._
import org.apache.spark.sql.types.{ArrayType, DataType}

private final class ArrayTypeBuilder extends ((~[Option[Int], (DataType, Boolean)]) => (DataType, Boolean)) {
  def apply(parsed: ~[Option[Int], (DataType, Boolean)]): (DataType, Boolean) = parsed match {
    case ~(x, (tpe, containsNull)) => ((new ArrayType(tpe, containsNull), instance.optionFlag(x)): (DataType, Boolean))
  }
}
