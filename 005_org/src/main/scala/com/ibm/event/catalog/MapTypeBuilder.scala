/*
 * A partial function that parser combinators apply to a parsed nullability flag, a key type and a
 * value type. It builds a Spark MapType only when the key's flag is false.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._

import CatalogParsers.~

private[catalog] object MapTypeBuilder extends PartialFunction[~[~[Option[Boolean], (DataType, Boolean)], (DataType, Boolean)], (DataType, Boolean)] {

  // Only applies when the key type's flag is false
  override def apply(x: ~[~[Option[Boolean], (DataType, Boolean)], (DataType, Boolean)]): (DataType, Boolean) = x match {
    case n ~ key ~ value if !key._2 =>
      val (d1, _) = key
      // The value's flag becomes valueContainsNull, while the outer flag n is turned into
      // nullability by CatalogParsers.toNullable.
      val (d2, b) = value
      (MapType(d1, d2, b), CatalogParsers.toNullable(n))
  }

  /**
   * This repeats apply's guard, so callers such as collect skip key types whose flag is true.
   */
  override def isDefinedAt(x: ~[~[Option[Boolean], (DataType, Boolean)], (DataType, Boolean)]): Boolean = x match {
    case _ ~ key ~ _ if !key._2 => true
    case _ => false
  }
}
