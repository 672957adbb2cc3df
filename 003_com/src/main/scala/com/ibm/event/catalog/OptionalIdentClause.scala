/*
 * Optionally parses a literal followed by an identifier, giving Some(identifier) on a match and
 * None when absent.
 */
package com.ibm.event.catalog

final class OptionalIdentClause
  extends (() => DdlParser#Parser[Option[String]]) with Serializable
{
  def apply() = DdlParser.instance.opt(DdlParser.instance.literal("") ~> DdlParser.instance.ident)
}
