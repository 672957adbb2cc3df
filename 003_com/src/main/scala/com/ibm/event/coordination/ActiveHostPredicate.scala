/*
 * Function object that accepts a host exactly when its isActive returns true.
 */
package com.ibm.event.coordination

final class ActiveHostPredicate extends (HostInfo => Boolean) {

  def isActive(h: HostInfo): Boolean = h.isActive

  override def apply(h: HostInfo): Boolean = isActive(h)

}
