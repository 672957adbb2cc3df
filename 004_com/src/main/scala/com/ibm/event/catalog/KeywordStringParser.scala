/*
 * Wraps a string-literal parser in a serializable zero-argument function, whose apply call builds
 * the parser.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog.ParserCombinators.{literal, stringLiteral}
import scala.util.parsing.combinator.Parsers

@SerialVersionUID(0L)
final class KeywordStringParser extends AbstractFunction0[Parsers#Parser[String]] with Serializable {
  final def apply(): Parsers#Parser[String] = {
    // The ~> combinator drops the literal's result, keeping the string.
    literal("") ~> stringLiteral
  }
}
