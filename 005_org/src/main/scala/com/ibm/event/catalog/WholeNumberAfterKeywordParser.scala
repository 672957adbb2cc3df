package com.ibm.event.catalog

/**
 * Parser for a whole number, assuming that the keyword preceding it has been parsed and dropped.
 */
final class WholeNumberAfterKeywordParser extends (() => CatalogParsers.parsers.Parser[String]) with Serializable {
  final def apply(): CatalogParsers.parsers.Parser[String] = {
    CatalogParsers.parsers.wholeNumber
  }
}
