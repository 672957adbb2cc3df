/*
 * Serializable factory whose apply returns CatalogParsers.parsers.dataTypeTuple, a parser that
 * yields a DataType paired with an Int.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType

final class DataTypeTupleParser extends (() => CatalogParsers.parsers.Parser[(DataType, Int)]) with Serializable {
  final def apply(): CatalogParsers.parsers.Parser[(DataType, Int)] = {
    CatalogParsers.parsers.dataTypeTuple()
  }
}
