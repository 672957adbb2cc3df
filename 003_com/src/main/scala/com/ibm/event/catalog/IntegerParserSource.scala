/*
 * Supplies the DdlParser singleton's identifierParser, typed here as a parser with a Boolean
 * result.
 */
package com.ibm.event.catalog

final class IntegerParserSource(
  outer: ParserHolder
  ) extends (() => DdlParser#Parser[Boolean]) with Serializable
{
  def apply() = DdlParser.instance.identifierParser
}
