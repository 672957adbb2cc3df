/*
 * Parses one or more identifiers, each after a discarded literal match, and collects them into a
 * List.
 */
package com.ibm.event.catalog

final class IdentListParser extends (() => DdlParser#Parser[List[String]]) with Serializable
{
  def apply() = DdlParser.instance.rep1(DdlParser.instance.literal("") ~> DdlParser.instance.ident)
}
