/*
 * Serializable zero-argument function whose apply builds a parser for a list of strings.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog.ParserCombinators.{literal, stringListParser}
import scala.util.parsing.combinator.Parsers

@SerialVersionUID(0L)
final class StringListParser extends AbstractFunction0[Parsers#Parser[List[String]]] with Serializable {
  final def apply(): Parsers#Parser[List[String]] = {
    // The ~> combinator drops the literal's result, so the parser yields just the List[String].
    literal("") ~> stringListParser
  }
}
