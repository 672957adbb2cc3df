/*
 * Applied to each child path during a registry scan, this adds a CursorRegistry to the scan's
 * registries only when the child node exists, its data equals the requested version as text, and a
 * node at the path plus the separator also exists.
 */
package com.ibm.event.coordination

import scala.runtime.AbstractFunction1

import com.ibm.event.coordination.ConfigStrings._

final private class MatchingKeyCollector(sourceOffset: CursorRegistryScan,
        version: Option[Int]) extends AbstractFunction1[String, Any] with Serializable {

  def apply(path: String): Any = {

    val fullPath = sourceOffset.context.getNamespace + Constants.getKeyPrefix + path
    if (sourceOffset.context.getStore.exists(fullPath)) {

      val data = sourceOffset.context.getStore.get(fullPath)
      if (data == version.get.toString) {

        /** check existence of subordinate cursor state object explicitly */
        if (sourceOffset.context.getStore.exists(fullPath + getSeparator)) {

          sourceOffset.registries.elem += new CursorRegistry(
            sourceOffset.context.getStore, path, fullPath)
        }
      }
    }
  }
}
