/*
 * A serializable thunk that returns an empty Seq of SortSpecification on each call.
 */
package com.ibm.event.catalog

final class EmptySortSpecSeqProvider(
  outer: SortParserBase
  ) extends (() => Seq[SortSpecification]) with Serializable
{
  def apply() = Seq()
}
