package com.ibm.event.catalog

@SerialVersionUID(0L)
private final class StringToLong extends (String => Long) with Serializable {
  override def apply(s: String): Long = s.toLong
}
