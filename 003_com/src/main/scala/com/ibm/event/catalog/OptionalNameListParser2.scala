/*
 * Wraps pathListParser in opt, yielding None when no list matches instead of failing the parse.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class OptionalNameListParser2 extends (() => Parser[Option[List[String]]]) {
  def apply: Parser[Option[List[String]]] = {
    instance.opt(instance.pathListParser)
  }
}
