/*
 * Wraps the IndexSpecListParser's parser in opt, so a missing index specification list yields
 * None.
 */
package com.ibm.event.catalog

final class OptionalIndexSpecs
  extends (
    () => DdlParser#Parser[Option[List[IndexSpecification]]]
    ) with Serializable
{
  def apply() = DdlParser.instance.opt(new IndexSpecListParser(this).apply())
}
