package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.types.StructField

import scala.runtime.AbstractFunction1

import com.ibm.event.catalog.CatalogParsers.~

/**
 * Builds a StructField from a parsed column name and its type with nullability.
 */
final class StructFieldBuilder
    extends AbstractFunction1[~[String, (DataType, Boolean)], StructField]
    with Serializable {

  override def apply(parsed: ~[String, (DataType, Boolean)]): StructField =
    parsed match {
      case (name ~ ((typ, nullable))) => StructField(name, typ, nullable)
    }
}
