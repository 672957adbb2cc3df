/*
 * Each call builds a new CatalogParsers regex parser from the companion's pattern string,
 * compiling it with .r on every apply.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.CatalogParsers.Parser

import scala.runtime.AbstractFunction0

/*
 * Function producing a regex parser of CatalogParsers.
 */
final class RegexParserFactory extends AbstractFunction0[Parser[String]]
    with Serializable {

  import RegexParserFactory._

  override def apply(): Parser[String] = {
    CatalogParsers.regex(pattern.r)
  }
}

object RegexParserFactory {
  private val pattern = ""
}
