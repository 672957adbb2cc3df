/*
 * Wraps a fresh IntegerParserSource in opt, producing Some of its Boolean or None when absent.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class OptionalValueParser extends (() => Parser[Option[Boolean]]) {
  def apply: Parser[Option[Boolean]] = {
    instance.opt(new IntegerParserSource)
  }
}
