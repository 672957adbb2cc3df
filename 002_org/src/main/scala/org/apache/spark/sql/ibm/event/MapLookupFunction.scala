/*
 * Serializable function that looks a key up in the wrapped immutable map and throws
 * NoSuchElementException for a missing key unless the map was built with a default.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
private[event] final class MapLookupFunction(private val map: Map[String, Any])
  extends ((String) => Any) with Serializable {

  def apply(key: String): Any = map(key)
}
