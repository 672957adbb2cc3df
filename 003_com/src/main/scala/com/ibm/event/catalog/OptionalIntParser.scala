/*
 * Makes the singleton's identifierParser optional, giving None when the input does not match.
 */
package com.ibm.event.catalog

final class OptionalIntParser extends (() => DdlParser#Parser[Option[Int]]) with Serializable
{
  def apply() = DdlParser.instance.opt(DdlParser.instance.identifierParser)
}
