/*
 * Appends, comma-separated, the translations of the attributes whose position is at or past the
 * aggregate's grouping-expression count. Positions are counted in the shared IntRef, which every
 * call advances. Attributes before that count are skipped but still counted, so the counter must
 * start at zero and attributes must arrive in output order.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.Aggregate

import scala.runtime.IntRef

@SerialVersionUID(0L)
final private class AggregateAttributeAppender(translator: SchemaContext, context: AttributeIdMap, aggregate: Aggregate, buffer: StringBuilder, index: IntRef) extends ((Attribute) => Unit) with Serializable {
  final override def apply(attribute: Attribute): Unit = AggregateAttributeAppender.this.process(attribute);
  final def process(attribute: Attribute): Unit = {
    // A comma goes before each appended attribute except the first when there are no grouping
    // expressions; with 2 grouping expressions index 2 gets a leading comma, while with none index
    // 0 gets none and index 1 does.
    if(AggregateAttributeAppender.this.index.elem.>=(AggregateAttributeAppender.this.aggregate.groupingExpressions.size).&&(AggregateAttributeAppender.this.index.elem.<=(AggregateAttributeAppender.this.aggregate.groupingExpressions.size).unary_!.||(AggregateAttributeAppender.this.aggregate.groupingExpressions.nonEmpty)))
      AggregateAttributeAppender.this.buffer.append(",")
    else
      ();
    if(AggregateAttributeAppender.this.index.elem.>=(AggregateAttributeAppender.this.aggregate.groupingExpressions.size))
      AggregateAttributeAppender.this.buffer.append(AggregateAttributeAppender.this.translator.translate(attribute: Expression, null.asInstanceOf[StringBuilder], AggregateAttributeAppender.this.context))
    else
      ();
    AggregateAttributeAppender.this.index.elem = AggregateAttributeAppender.this.index.elem.+(1)
  }
}
