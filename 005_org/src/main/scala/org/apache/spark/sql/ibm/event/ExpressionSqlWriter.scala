package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.runtime.{BooleanRef, IntRef, ObjectRef}

/**
  * Internal utility class used to build a SQL string representation for each
  * expression of a list
  *
  * Expressions at even offsets, other than the last one, are preceded by a
  * separator fragment when nested checking is enabled
  *
  * @param generator internal SQL statement generator
  * @param expressions list of all expressions at the current tree level
  * @param useTuple if false, use only the single scope string translation
  * @param builder handle to the main mutable string group builder
  * @param kinds array containing the kind of every output expression
  * @param index offset of the current expression inside the projection list
  */
@SerialVersionUID(0l)
private[event] final class ExpressionSqlWriter (
    generator: EventOwner, expressions: Seq[Expression], useTuple: Boolean,
    checkNested: Boolean, leftScope: ConversionContext,
    rightScope: ConversionContext, builder: StringBuilder,
    kinds: Array[EventType.Value], index: IntRef,
    separator: ObjectRef[String], alias: ObjectRef[String], first: BooleanRef)
    extends (Expression => Unit) {

  /** Emits the SQL string representation of the input expression and appends
    * it to the internal group string builder. Stores the expression kind
    * at the current offset of the [[kinds]] array */
  @inline
  def appendExpression(expression: Expression): Unit = {
    val (value, text) =
      if (useTuple) {
        generator.translateWithKind(expression, leftScope, rightScope)
      } else {
        val result = generator.translate(expression, leftScope)
        (EventType.Default, result)
      }
    if (index.elem % 2 == 0 && index.elem != (expressions.length - 1) && checkNested) {
      if (generator.useAlias && first.elem) {
        builder.append(ExpressionSqlWriter.fragments(1) + alias.elem +
          ExpressionSqlWriter.fragments(2))
        first.elem = false
      } else {
        builder.append(ExpressionSqlWriter.fragments(0) + separator.elem + ExpressionSqlWriter.fragments(3))
      }
      builder.append(text + ExpressionSqlWriter.fragments(4))
    } else {
      builder.append(text)
    }
    kinds(index.elem) = value
    index.elem += 1
  }

  @inline
  override def apply(expression: Expression): Unit = appendExpression(expression)
}

private[event] object ExpressionSqlWriter {

  val fragments: Array[String] = Array("", "", "", "", "")
}
