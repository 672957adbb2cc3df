/*
 * Wraps partitionSpecParser in opt, so missing input yields None rather than failure; a match
 * gives a string list and optional string.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class OptionalColumnsParser
  extends (() => Parser[Option[(List[String], Option[String])]]) {
  def apply: Parser[Option[(List[String], Option[String])]] = {
    instance.opt(instance.partitionSpecParser)
  }
}
