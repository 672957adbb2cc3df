/*
 * Matches the sort keyword literal, discards it with ~>, and returns the list produced by
 * RepeatedSortSpecParser.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class SortSpecKeywordParser(parent: OptionalSortSpecParser)
extends AbstractFunction0[DdlParser.Parser[List[SortSpecification]]] with Serializable {

  import DdlParser._

  private val sortKeyword = ""

  final def apply(): Parser[List[SortSpecification]] = sortKeyword ~> new RepeatedSortSpecParser(this)()
}
