package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.ResolvedTableSchema
import org.apache.spark.sql.catalyst.expressions.NamedExpression

import ColumnNameFormatter._

/**
  * Internal utility class used to execute column name formatting. Each column
  * name is built from the qualified name and the ID of the expression
  *
  * @param typeConverter internal catalog which contains data type mappings
  * @param tableSchema table schema resolved for this subtree
  * @param nameRegistry internal catalog with <expr, column> name mappings
  */
@SerialVersionUID(0L)
private[event] final class ColumnNameFormatter (
    typeConverter: ExpressionContext, tableSchema: ResolvedTableSchema,
    nameRegistry: ConversionContext)
    extends (NamedExpression => String) {

  /** Maps the input named expression to a column definition string. The
    * column name is made of the qualified name and the expression ID, with
    * dots replaced by underscores, and is registered under that ID when the
    * ID is not registered yet */
  @inline
  override def apply(expression: NamedExpression): String = {
    val id = expression.exprId.id
    val name = {
      val default = expression.qualifiedName + "" + id
      default.replace('.', '_')
    }
    val registry = nameRegistry.columnAliases
    if (!registry.contains(id)) {
      val aliases = ("", name)
      registry(id) = aliases
    }
    StringContext("", "", templatePart, "").s(name,
      typeConverter.converter.typeName(expression.dataType,
        expression.nullable), tableSchema.tableName)
  }
}

private object ColumnNameFormatter {

  /** Fixed part of the column definition template */
  private val templatePart = ""
}
