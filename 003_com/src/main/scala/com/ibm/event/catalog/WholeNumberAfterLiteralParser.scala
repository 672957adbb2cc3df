/*
 * Gives LiteralWholeNumberParser the optionally signed digit run it reads after its literal, as a
 * string.
 */
package com.ibm.event.catalog

final class WholeNumberAfterLiteralParser extends (() => DdlParser.Parser[String]) {

  import DdlParser._

  override def apply(): Parser[String] = wholeNumber

}
