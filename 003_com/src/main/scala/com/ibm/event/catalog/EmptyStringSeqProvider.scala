/*
 * A serializable thunk that returns an empty Seq of strings on each call.
 */
package com.ibm.event.catalog

final class EmptyStringSeqProvider(
  outer: SortParserBase
  ) extends (() => Seq[String]) with Serializable
{
  def apply() = Seq()
}
