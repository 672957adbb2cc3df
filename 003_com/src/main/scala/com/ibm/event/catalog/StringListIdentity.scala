package com.ibm.event.catalog

/**
 * Helper class for identity map for string lists.
 */
@SerialVersionUID(0L)
final class StringListIdentity extends Function1[List[String], List[String]] with Serializable {
  override def apply(li: List[String]): List[String] = li
}
