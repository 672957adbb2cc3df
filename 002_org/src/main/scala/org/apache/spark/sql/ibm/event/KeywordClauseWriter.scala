package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.runtime.IntRef

/**
  * Helper class to write expressions joined by a keyword
  *
  * @param owner         creator
  * @param keyword       The SQL keyword to use
  * @param clauses       List of keyed fields
  * @param aliased       Whether to use an alias
  * @param omitLastComma Whether to skip the keyword and the closing brace
  * @param qualifier     column resolver
  * @param lifter        column resolver for aliased expressions
  * @param builder       string builder to write
  * @param suffix        string builder for curly braces
  * @param types         types to identify expressions
  * @param index         global index
  */
private[event] final class KeywordClauseWriter(owner: SchemaContext, keyword: String, clauses: Seq[Expression],
                          aliased: Boolean, omitLastComma: Boolean, qualifier: ColumnResolver, lifter: ColumnResolver,
                          builder: StringBuilder, suffix: StringBuilder, types: Array[Enumeration#Value],
                          index: IntRef)
  extends Function1[Expression, Unit] with Serializable {

  def appendClause(expression: Expression): Unit = {
    var opType: Enumeration#Value = DialectHelper.defaultType
    var opResult = ""
    if(aliased) {
      val (code, result) = owner.resolveAliased(expression, qualifier, lifter)
      opType = code
      opResult = result
    } else {
      opResult = owner.resolve(expression, qualifier)
      opType = DialectHelper.plainType
    }

    if(!(index.elem >= clauses.length - 1) && !omitLastComma) {
      builder.append("" + keyword + " ")
      suffix.append("}")
    }

    builder.append(opResult + " ")
    types(index.elem) = opType
    index.elem = index.elem + 1
  }

  def apply(expression: Expression): Unit = appendClause(expression)
}
