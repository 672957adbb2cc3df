package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class OptionalValueParser extends (() => Parser[Option[Int]]) {
  def apply: Parser[Option[Int]] = {
    instance.opt(new IntegerParserSource)
  }
}
