/*
 * Turns a parsed sequence (an optional Boolean, then an element type with its containsNull flag)
 * into a Spark ArrayType paired with the Boolean that hasValue derives from the option.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.types.ArrayType

import com.ibm.event.catalog.CatalogParsers.{~, hasValue}

import scala.runtime.AbstractFunction1

/*
 * Builds an ArrayType from the parsed element type and flag.
 */
final class ArrayTypeBuilder
    extends AbstractFunction1[~[Option[Boolean], (DataType, Boolean)], (DataType, Boolean)]
    with Serializable {

  override def apply(
      parsed: ~[Option[Boolean], (DataType, Boolean)]): (DataType, Boolean) = parsed match {
    case (notNull ~ ((elementType, containsNull))) =>
      (ArrayType(elementType, containsNull), hasValue(notNull))
  }
}
