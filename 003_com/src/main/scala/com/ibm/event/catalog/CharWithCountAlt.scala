/*
 * Same pairing as CharWithCount, used for the secondary flag map.
 */
package com.ibm.event.catalog

@SerialVersionUID(0L)
private final class CharWithCountAlt extends (String => (String, Int)) with Serializable{
  override def apply(s: String): (String, Int) = (s, 1)
}
