/*
 * Each call returns a new parser that wraps CatalogParsers.intWithText in opt. That parser yields
 * Some of the (Int, String) pair when intWithText matches, and None when it does not.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.CatalogParsers.Parser

import com.ibm.event.catalog.CatalogParsers.opt
import com.ibm.event.catalog.CatalogParsers.intWithText

import scala.runtime.AbstractFunction0

/*
 * Function producing an optional (Int, String) parser.
 */
final class OptionalParserFactory
    extends AbstractFunction0[Parser[Option[(Int, String)]]]
    with Serializable {

  override def apply(): Parser[Option[(Int, String)]] = {
    opt(intWithText)
  }
}
