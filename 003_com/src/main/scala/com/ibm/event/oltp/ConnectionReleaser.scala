/*
 * Returns a handle to nothing: for a handle paired with its host and port key, it removes the
 * handle's first match from that key's idle queue, then releases it.
 */
package com.ibm.event.oltp

import com.ibm.event.api.EventHandle

@SerialVersionUID(0L)
private[oltp] final class ConnectionReleaser(owner: PooledHandlePool)
    extends (((EventHandle, (String, Int))) => Unit) with Serializable {

  override def apply(x: (EventHandle, (String, Int))): Unit = x match {
    case (handle, key) =>
      owner.getIdleHandles(key).dequeueFirst(_ == handle)
      handle.release()
  }

}
