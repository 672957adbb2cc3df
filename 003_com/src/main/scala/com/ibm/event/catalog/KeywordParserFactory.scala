/*
 * Builds a parser that matches the keyword literal, discards it, and yields the value parsed by
 * KeywordValueParser.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class KeywordParserFactory
extends AbstractFunction0[DdlParser.Parser[String]] with Serializable {

  import DdlParser._

  private val keyword = ""

  final def apply(): Parser[String] = keyword ~> new KeywordValueParser(this)()
}
