/*
 * Pairs each key with a count of 1 so that counts can be summed.
 */
package com.ibm.event.catalog

@SerialVersionUID(0L)
private[catalog] final class KeyToCountPair extends (String => (String, Int)) with Serializable {
  override def apply(key: String) = (key, 1)
}
