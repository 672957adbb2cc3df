/*
 * Runs SortSpecParser with rep1, collecting one or more sort specifications in input order; zero
 * matches fail.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class RepeatedSortSpecParser(parent: SortSpecKeywordParser)
extends AbstractFunction0[DdlParser.Parser[List[SortSpecification]]] with Serializable {

  import DdlParser._

  final def apply(): Parser[List[SortSpecification]] = rep1(new SortSpecParser(this)())
}
