/*
 * Removes a key's AttributeFilter from the pending map and appends all its comparisons to sink,
 * returning sink itself; the key must be present or get throws NoSuchElementException.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.HashMap

@SerialVersionUID(0L)
final private class PendingExpressionDrainer(pending: HashMap[String, AttributeFilter], sink: ArrayBuffer[Expression]) extends ((String) => ArrayBuffer[Expression]) with Serializable {
  final override def apply(s: String): ArrayBuffer[Expression] = PendingExpressionDrainer.this.sink.++=(PendingExpressionDrainer.this.pending.remove(s).get.comparisons)
}
