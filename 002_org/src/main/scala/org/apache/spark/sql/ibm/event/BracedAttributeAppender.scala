/*
 * Builds a brace-opened, comma-separated list of attribute translations, counting positions across
 * calls in a shared IntRef. Attributes before the aggregate's grouping-expression count are
 * translated with fallbackBuffer passed in, later ones with a null buffer; no closing brace is
 * written here.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.Aggregate

import scala.runtime.IntRef

@SerialVersionUID(0L)
final private class BracedAttributeAppender(translator: SchemaContext, context: AttributeIdMap, aggregate: Aggregate, buffer: StringBuilder, fallbackBuffer: StringBuilder, index: IntRef) extends ((Attribute) => Unit) with Serializable {
  final override def apply(attribute: Attribute): Unit = BracedAttributeAppender.this.process(attribute);
  final def process(attribute: Attribute): Unit = {
    // An empty buffer marks the first call, so the caller must pass an empty buffer for the
    // opening brace to appear exactly once.
    if(BracedAttributeAppender.this.buffer.isEmpty)
      BracedAttributeAppender.this.buffer.append("{")
    else
      BracedAttributeAppender.this.buffer.append(",");
    if(BracedAttributeAppender.this.index.elem.<(BracedAttributeAppender.this.aggregate.groupingExpressions.size))
      BracedAttributeAppender.this.buffer.append(BracedAttributeAppender.this.translator.translate(attribute, BracedAttributeAppender.this.fallbackBuffer, BracedAttributeAppender.this.context))
    else
      BracedAttributeAppender.this.buffer.append(BracedAttributeAppender.this.translator.translate(attribute: Expression, null.asInstanceOf[StringBuilder], BracedAttributeAppender.this.context));
    BracedAttributeAppender.this.index.elem = BracedAttributeAppender.this.index.elem.+(1)
  }
}
