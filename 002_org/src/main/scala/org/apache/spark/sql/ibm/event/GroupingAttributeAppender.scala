/*
 * Appends comma-separated translations of the attributes whose position, counted in the shared
 * IntRef, is below the aggregate's grouping-expression count, and only counts the rest. The
 * counter must start at zero for the comma logic to hold.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.Aggregate

import scala.runtime.IntRef

@SerialVersionUID(0L)
final private class GroupingAttributeAppender(translator: SchemaContext, context: AttributeIdMap, aggregate: Aggregate, index: IntRef, buffer: StringBuilder) extends ((Attribute) => Unit) with Serializable {
  final override def apply(attribute: Attribute): Unit = GroupingAttributeAppender.this.process(attribute);
  final def process(attribute: Attribute): Unit = {
    if(GroupingAttributeAppender.this.index.elem.<(GroupingAttributeAppender.this.aggregate.groupingExpressions.size))
      {
        // With 3 grouping expressions, index 0 writes no comma, indexes 1 and 2 each write one
        // first, and index 3 onward writes nothing.
        if(GroupingAttributeAppender.this.index.elem.>(0))
          GroupingAttributeAppender.this.buffer.append(",")
        else
          ();
        GroupingAttributeAppender.this.buffer.append(GroupingAttributeAppender.this.translator.translate(attribute: Expression, null.asInstanceOf[StringBuilder], GroupingAttributeAppender.this.context))
      }
    else
      ();
    GroupingAttributeAppender.this.index.elem = GroupingAttributeAppender.this.index.elem.+(1)
  }
}
