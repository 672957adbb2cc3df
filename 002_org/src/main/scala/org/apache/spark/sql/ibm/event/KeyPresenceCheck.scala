/*
 * Tests whether a string is a key of the captured immutable map, ignoring the stored Int value.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final private class KeyPresenceCheck(map: Map[String, Int]) extends ((String) => Boolean) with Serializable {
  final override def apply(s: String): Boolean = KeyPresenceCheck.this.contains(s);
  final def contains(s: String): Boolean = KeyPresenceCheck.this.map.contains(s)
}
