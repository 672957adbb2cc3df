package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.ResolvedTableSchema
import org.apache.spark.sql.catalyst.expressions.NamedExpression

/**
  * Helper class to name an expression
  *
  * @param owner         creator
  * @param resolvedTable resolved table
  * @param shaper        column name store
  */
private[event] final class ExpressionNamer(owner: ResolverScope, resolvedTable: ResolvedTableSchema, shaper: ColumnResolver)
  extends Function1[NamedExpression, String] with Serializable {

  def apply(expression: NamedExpression): String = {
    val exprId = expression.exprId.id
    val shapedName = s"${ expression.qualifiedName }$exprId".replace('.', '_')
    if(!shaper.shapedNames.contains(exprId))
      shaper.shapedNames.update(exprId, ("", shapedName))
    s"$shapedName${ owner.dialect.sqlType(expression.dataType, expression.nullable) }${resolvedTable.tableName()}"
  }
}
