/*
 * Converts a parsed index definition into an IndexSpecification. The parsed parts are a name, size
 * text, a key list, optional sort specs and optional included fields, and each absent option is
 * filled from the IndexSpecification defaults.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.CatalogParsers.~

import scala.runtime.AbstractFunction1
import com.ibm.event.catalog.IndexSpecification._

/*
 * Builds an IndexSpecification from the parsed index definition.
 */
final class IndexSpecificationBuilder
    extends AbstractFunction1[~[~[~[~[String, String], List[String]], Option[List[SortSpecification]]], Option[List[String]]], IndexSpecification]
    with Serializable {

  override def apply(
      parsed: ~[~[~[~[String, String], List[String]], Option[List[SortSpecification]]], Option[List[String]]])
      : IndexSpecification = parsed match {
    case (name ~ size ~ keys ~ sorts ~ includes) =>
      // The second constructor argument is always null, and size goes through toInt, so
      // non-numeric size text throws NumberFormatException.
      new IndexSpecification(
        name, null, keys, sorts.getOrElse(defaultSortSpecs),
        includes.getOrElse(defaultIncludedFields), Option(size.toInt))
  }
}
