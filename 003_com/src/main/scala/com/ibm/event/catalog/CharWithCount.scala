/*
 * Pairs each string with count 1 so split pieces become map keys.
 */
package com.ibm.event.catalog

@SerialVersionUID(0L)
private final class CharWithCount extends (String => (String, Int)) with Serializable {
  override def apply(s: String): (String, Int) = (s, 1)
}
