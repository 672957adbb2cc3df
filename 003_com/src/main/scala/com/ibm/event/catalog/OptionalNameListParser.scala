/*
 * Optionally parses a literal followed by one or more names, giving Some(list) on a match and None
 * otherwise.
 */
package com.ibm.event.catalog

final class OptionalNameListParser
  extends (
    () => DdlParser#Parser[Option[List[String]]]
    ) with Serializable
{
  def apply() = DdlParser.instance.opt(DdlParser.instance.literal("") ~>
    DdlParser.instance.rep1(DdlParser.instance.nameParser))
}
