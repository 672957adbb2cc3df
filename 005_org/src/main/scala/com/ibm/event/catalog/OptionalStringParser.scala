/*
 * Serializable factory for a parser that makes the token shared with LiteralStringParser optional,
 * giving Some(token) when it matches and None otherwise.
 */
package com.ibm.event.catalog

/**
 * Parser for an optional literal token.
 */
final class OptionalStringParser extends (() => CatalogParsers.parsers.Parser[Option[String]]) with Serializable {
  final def apply(): CatalogParsers.parsers.Parser[Option[String]] = {
    CatalogParsers.parsers.opt(CatalogParsers.parsers.literal(LiteralStringParser.optionalToken))
  }
}
