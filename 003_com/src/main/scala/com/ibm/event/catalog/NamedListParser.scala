package com.ibm.event.catalog

/**
 * Repeats a fresh SimpleStringParser's parser one or more times and collects the strings into a
 * List.
 */
final class NamedListParser extends (() => DdlParser#Parser[List[String]]) with Serializable
{
  def apply() = DdlParser.instance.rep1(new SimpleStringParser().apply())
}
