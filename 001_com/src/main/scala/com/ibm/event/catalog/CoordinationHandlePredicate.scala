/*
 * Wraps CoordinationHandle.isActive as a serializable one-argument function, so it can be passed
 * wherever a Boolean predicate over handles is expected.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction1
import com.ibm.event.coordination.CoordinationHandle

final class CoordinationHandlePredicate
    extends AbstractFunction1[CoordinationHandle, Boolean] with Serializable {

  def isActive(handle: CoordinationHandle): Boolean = handle.isActive

  override def apply(handle: CoordinationHandle): Boolean = isActive(handle)
}
