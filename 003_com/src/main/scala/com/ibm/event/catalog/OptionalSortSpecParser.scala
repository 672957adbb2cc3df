/*
 * Wraps SortSpecKeywordParser in opt, so an absent sort clause gives None instead of failing the
 * parse.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class OptionalSortSpecParser
extends AbstractFunction0[DdlParser.Parser[Option[List[SortSpecification]]]] with Serializable {

  import DdlParser._

  final def apply(): Parser[Option[List[SortSpecification]]] = opt(new SortSpecKeywordParser(this)())
}
