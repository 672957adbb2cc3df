/*
 * Builds a parser that uses rep1 over indexSpecParser, so at least one index specification must
 * match.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class IndexSpecListParser extends (() => Parser[List[IndexSpecification]]) {
  def apply: Parser[List[IndexSpecification]] = {
    instance.rep1(instance.indexSpecParser)
  }
}
