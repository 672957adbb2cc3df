/*
 * Supplies DdlParser's nameParser unchanged as the parser for each entry of a string list.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

@SerialVersionUID(0L)
private[event] final class StringTokenParser(parent: RepeatedStringListParser)
extends AbstractFunction0[DdlParser.Parser[String]] with Serializable {

  import DdlParser._

  final def apply(): Parser[String] = nameParser
}
