/*
 * Serializable factory whose apply returns CatalogParsers.parsers.wholeNumber, which gives the
 * matched number as a String.
 */
package com.ibm.event.catalog

/**
 * Parser for a whole number.
 */
final class WholeNumberParser extends (() => CatalogParsers.parsers.Parser[String]) with Serializable {
  final def apply(): CatalogParsers.parsers.Parser[String] = {
    CatalogParsers.parsers.wholeNumber
  }
}
