/*
 * Wraps the literal-token parser in opt, yielding Some(token) when it matches and None otherwise,
 * so it never fails.
 */
package com.ibm.event.catalog

final class OptionalLiteralParser extends (() => DdlParser.Parser[Option[String]]) {

  import DdlParser._

  override def apply(): Parser[Option[String]] = opt(new LiteralTokenParser().apply())

}
