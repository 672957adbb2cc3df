/*
 * Serializable function mapping a state name to RollupPaths.parentOf of it.
 */
package com.ibm.event.rollup.pipeline

import com.ibm.event.rollup.RollupPaths

private[pipeline] final class NameNormalizer extends (String => String) with Serializable {
  override def apply(stateName: String) = RollupPaths.parentOf(stateName)
}
