/*
 * Matches the delimiter literal, discards it with ~>, and returns the one or more strings from
 * RepeatedStringListParser.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class StringListKeywordParser(parent: OptionalStringListParser)
extends AbstractFunction0[DdlParser.Parser[List[String]]] with Serializable {

  import DdlParser._

  private val delimiter = ""

  final def apply(): Parser[List[String]] = delimiter ~> new RepeatedStringListParser(this)()
}
