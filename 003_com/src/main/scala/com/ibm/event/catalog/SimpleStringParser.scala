/*
 * Zero-argument function that hands back the shared instance's nameParser, which parses a String.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class SimpleStringParser extends (() => Parser[String]) {
  def apply: Parser[String] = {
    instance.nameParser
  }
}
