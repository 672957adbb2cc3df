/*
 * Serializable zero-argument function whose apply builds a parser for a list of sort
 * specifications.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog.ParserCombinators._
import scala.util.parsing.combinator.Parsers

@SerialVersionUID(0L)
final class SortSpecListParser(context: SortSpecListParserContext)
    extends AbstractFunction0[Parsers#Parser[List[SortSpecification]]] with Serializable {
  final def apply(): Parsers#Parser[List[SortSpecification]] = {
    // The ~> combinator discards the leading literal's result, so only the List[SortSpecification]
    // is returned.
    literal("") ~>
      sortSpecListParser()
  }
}
