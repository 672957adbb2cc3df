/*
 * Supplies the DdlParser singleton's parser for a literal closing parenthesis.
 */
package com.ibm.event.catalog

final class CloseParenParser
  extends (() => DdlParser#Parser[String]) with Serializable
{
  def apply() = DdlParser.instance.literal(")")
}
