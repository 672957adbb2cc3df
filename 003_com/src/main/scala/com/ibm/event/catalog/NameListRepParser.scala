/*
 * Parses one or more names with the singleton's nameParser and collects them into a List.
 */
package com.ibm.event.catalog

final class NameListRepParser extends (() => DdlParser#Parser[List[String]]) with Serializable
{
  def apply() = DdlParser.instance.rep1(DdlParser.instance.nameParser)
}
