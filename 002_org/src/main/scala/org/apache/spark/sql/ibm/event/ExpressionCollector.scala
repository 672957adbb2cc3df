/*
 * Adapts SchemaContext.collect into a one-argument function, so a sequence of expressions can be
 * fed through it with the attributes, names, expressions, both lookup maps and output buffer fixed
 * at construction. Whatever state the collect calls build up lives in those shared mutable maps
 * and that buffer, not in this object.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.Expression

import scala.collection.Seq
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.HashMap

@SerialVersionUID(0L)
final private class ExpressionCollector(translator: SchemaContext, attributes: Seq[Attribute], names: Seq[String], expressions: Seq[Expression], lookup: HashMap[String, Expression], reverseLookup: HashMap[Expression, String], output: ArrayBuffer[Expression]) extends ((Expression) => Unit) with Serializable {
  final override def apply(expression: Expression): Unit = ExpressionCollector.this.collect(expression);
  final def collect(expression: Expression): Unit = ExpressionCollector.this.translator.collect(expression, ExpressionCollector.this.attributes, ExpressionCollector.this.names, ExpressionCollector.this.expressions, ExpressionCollector.this.lookup, ExpressionCollector.this.reverseLookup, ExpressionCollector.this.output)
}
