package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.runtime.IntRef

/**
  * Internal utility class used to build a SQL string representation for each
  * expression of a block
  *
  * @param generator internal SQL statement generator
  * @param keyword block splitting keyword for the current tree level
  * @param expressions list of all expressions at the current tree level
  * @param hasCondition whether or not the block has an initial condition
  * @param builder handle to the main mutable string group builder
  * @param closer handle to the block ending mutable string group builder
  * @param kinds array containing the kind of every output expression
  * @param index offset of the current expression inside the projection list
  */
@SerialVersionUID(0l)
private[event] final class BlockExpressionWriter (generator: EventOwner,
    keyword: String, expressions: Seq[Expression], useTuple: Boolean,
    hasCondition: Boolean, leftScope: ConversionContext,
    rightScope: ConversionContext, builder: StringBuilder,
    closer: StringBuilder, kinds: Array[EventType.Value], index: IntRef)
    extends (Expression => Unit) {

  /** Emits the SQL string representation of the input expression. Emits the
    * block splitter string before the expression text when the expression is
    * not the last one and the block has no initial condition */
  @inline
  def appendExpression(expression: Expression): Unit = {
    val (value, text) = if (useTuple) {
      generator.translateWithKind(expression, leftScope, rightScope)
    } else {
      val result = generator.translate(expression, leftScope)
      (EventType.Default, result)
    }
    if (index.elem < (expressions.length - 1) && !hasCondition) {
      builder.append(BlockExpressionWriter.blockStart + keyword + " ")
      closer.append("}")
    }
    builder.append(text + " ")
    kinds(index.elem) = value
    index.elem += 1
  }

  @inline
  override def apply(expression: Expression): Unit = appendExpression(expression)
}

private[event] object BlockExpressionWriter {

  /** Block opening sequence */
  val blockStart = ""
}
