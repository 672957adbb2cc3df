/*
 * Maps a HostInfo to the pair of its getHostname2 and getPort2 values.
 */
package com.ibm.event.oltp

import com.ibm.event.coordination.HostInfo

@SerialVersionUID(0L)
private[oltp] final class KeyCountMapper
    extends (HostInfo => (String, Int)) with Serializable {

  override def apply(x: HostInfo): (String, Int) =
    x.getHostname2 -> x.getPort2
}
