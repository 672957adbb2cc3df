/*
 * Supplies the DdlParser singleton's sortSpecParser, which parses a single sort specification, as
 * a serializable thunk.
 */
package com.ibm.event.catalog

final class SortSpecParser(
  outer: RepeatedSortSpecParser
  ) extends (
    () => DdlParser#Parser[SortSpecification]
    )
    with Serializable
{
  def apply() = DdlParser.instance.sortSpecParser
}
