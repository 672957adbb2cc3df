/*
 * Registers a CursorRegistry for each name that starts with the match prefix. The registry is
 * built from the session's store, the name, and basePath joined to the name, and is keyed by that
 * name.
 */
package com.ibm.event.coordination

import scala.collection.mutable.Map

final class PrefixedEntryRegistrar(private val owner: CoordinationSession,
                                   private val registry: Map[String, CursorRegistry],
                                   private val basePath: String)
    extends (String => Unit) {

  def register(s: String): Unit = {
    // Names that fail the prefix check are skipped, and a repeated name replaces its earlier
    // registry.
    if (s.startsWith(PrefixedEntryRegistrar.matchPrefix)) {
      registry(s) =
        new CursorRegistry(owner.getStore, s, basePath + ConfigKeys.emptyString + s)
    }
  }

  override def apply(s: String): Unit = register(s)

}

object PrefixedEntryRegistrar {
  private val matchPrefix = ""
}
