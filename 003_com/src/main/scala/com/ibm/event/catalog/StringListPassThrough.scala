package com.ibm.event.catalog

/**
 * Helper class for pass-through for string lists.
 */
@SerialVersionUID(0L)
final class StringListPassThrough extends Function1[List[String], List[String]] with Serializable {
  override def apply(li: List[String]): List[String] = li
}
