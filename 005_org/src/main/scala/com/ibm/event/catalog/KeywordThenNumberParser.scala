package com.ibm.event.catalog

private object KeywordThenNumberParser {
  val keywordToken = ""
}

/**
 * Parser for a literal token followed by a whole number; only the number is kept.
 */
final class KeywordThenNumberParser extends (() => CatalogParsers.parsers.Parser[String]) with Serializable {
  final def apply(): CatalogParsers.parsers.Parser[String] = {
    CatalogParsers.parsers.literal(KeywordThenNumberParser.keywordToken) ~>
    CatalogParsers.parsers.wholeNumber
  }
}
