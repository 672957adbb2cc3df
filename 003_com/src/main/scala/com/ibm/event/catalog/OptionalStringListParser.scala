/*
 * Wraps StringListKeywordParser in opt, giving None when the delimited string list is missing from
 * the input.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class OptionalStringListParser
extends AbstractFunction0[DdlParser.Parser[Option[List[String]]]] with Serializable {

  import DdlParser._

  final def apply(): Parser[Option[List[String]]] = opt(new StringListKeywordParser(this)())
}
