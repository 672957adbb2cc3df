package com.ibm.event.catalog

import scala.util.parsing.combinator._

/**
 * Helper class to transform a parser-combinator `~` into a pair of type ([String], Option[String])
 */
@SerialVersionUID(0L)
final class TildeToListOptionTuple
  extends Function1[Parsers#`~`[Option[String], List[String]], (List[String], Option[String])] with Serializable {
  override def apply(tilde: Parsers#`~`[Option[String], List[String]]): (List[String], Option[String]) = {
    val mode = tilde._1
    val li = tilde._2
    (li, mode)
  }
}
