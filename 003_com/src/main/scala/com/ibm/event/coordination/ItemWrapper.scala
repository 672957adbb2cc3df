/*
 * Wraps each record in a WrappedItem that shares the owning session's config and logger.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.NamedRecord

final class ItemWrapper(private val owner: ClusterSession) extends (NamedRecord => WrappedItem) {

  override def apply(b: NamedRecord): WrappedItem = new WrappedItem(b, owner.config, owner.logger)

}
