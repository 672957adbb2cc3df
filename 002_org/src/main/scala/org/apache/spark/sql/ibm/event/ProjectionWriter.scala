package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression}

import scala.runtime.{BooleanRef, IntRef, ObjectRef}

/**
  * Helper class to write the expressions of a projection
  *
  * @param owner         creator
  * @param clauses       list of expressions to project
  * @param aliased       whether to use an alias
  * @param negate        whether expressions at even positions are wrapped
  * @param qualifier     column resolver
  * @param lifter        column resolver for aliased expressions
  * @param builder       string builder to write
  * @param types         types to identify expressions
  * @param index         global index
  * @param projAlias     current alias
  * @param anchorColumn  column written once before a wrapped expression
  * @param emitDot       whether the anchor column is still to be written
  */
private[event] final class ProjectionWriter(owner: SchemaContext, clauses: Seq[NamedExpression], aliased: Boolean, negate: Boolean,
                       qualifier: ColumnResolver, lifter: ColumnResolver, builder: StringBuilder,
                       types: Array[Enumeration#Value], index: IntRef,
                       projAlias: ObjectRef[String], anchorColumn: ObjectRef[String], emitDot: BooleanRef)
  extends Function1[Expression, Unit] with Serializable {

  def appendProjection(expression: Expression): Unit = {
    var opCode: Enumeration#Value = DialectHelper.defaultType
    var opResult = ""
    if(aliased) {
      val (code, result) = owner.resolveAliased(expression, qualifier, lifter)
      opCode = code
      opResult = result
    } else {
      opResult = owner.resolve(expression, qualifier)
      opCode = DialectHelper.plainType
    }

    if((index.elem % 2 == 0) && !(index.elem == clauses.length - 1) && negate) {
      if(owner.usesAnchorColumn && emitDot.elem) {
        builder.append("" + anchorColumn.elem + "")
        emitDot.elem = false
      } else builder.append("" + projAlias.elem + "")
      builder.append(opResult + "")
      types(index.elem) = opCode
      index.elem = index.elem + 1
    } else {
      builder.append(opResult)
      types(index.elem) = opCode
      index.elem = index.elem + 1
    }
  }

  def apply(expression: Expression): Unit = appendProjection(expression)
}
