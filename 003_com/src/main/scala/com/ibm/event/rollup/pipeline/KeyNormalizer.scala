/*
 * Serializable function mapping a load key to RollupPaths.parentOf of it.
 */
package com.ibm.event.rollup.pipeline

import com.ibm.event.rollup.RollupPaths

private[pipeline] final class KeyNormalizer extends (String => String) with Serializable {
  override def apply(loadKey: String) = RollupPaths.parentOf(loadKey)
}
