/*
 * Runs StringTokenParser with rep1, so the list needs at least one string and keeps input order.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class RepeatedStringListParser(parent: StringListKeywordParser)
extends AbstractFunction0[DdlParser.Parser[List[String]]] with Serializable {

  import DdlParser._

  final def apply(): Parser[List[String]] = rep1(new StringTokenParser(this)())
}
