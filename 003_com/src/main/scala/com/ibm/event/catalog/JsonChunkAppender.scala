/*
 * Appends the value stored under the prefix plus index i to the shared builder, so mapping it over
 * 0 until n joins n chunks in order.
 */
package com.ibm.event.catalog

import java.{util => ju}

import scala.collection.mutable.StringBuilder

@SerialVersionUID(0L)
private final class JsonChunkAppender(lookup: ju.Map[String, String], builder: StringBuilder)
    extends (Int => StringBuilder) with Serializable {
  override def apply(i: Int): StringBuilder =
    builder.append(lookup.get(JsonChunkAppender.keyPrefix + i))
}

private object JsonChunkAppender {
  @transient private val keyPrefix = "".intern()
}
