/*
 * Serializable factory for a parser that matches the token held in the companion object.
 */
package com.ibm.event.catalog

private object LiteralStringParser {
  /**
   * OptionalStringParser also reads this token, so a change here changes both parsers.
   */
  val optionalToken = ""
}

/**
 * Parser for a fixed literal token.
 */
final class LiteralStringParser extends (() => CatalogParsers.parsers.Parser[String]) with Serializable {
  final def apply(): CatalogParsers.parsers.Parser[String] = {
    CatalogParsers.parsers.literal(LiteralStringParser.optionalToken)
  }
}
