package com.ibm.event.catalog

@SerialVersionUID(0L)
private[catalog] final class ValueToCountPair extends (String => (String, Int)) with Serializable {
  override def apply(value: String) = (value, 1)
}
