/*
 * Serializable function object returning a NamedExpression's name, usable wherever a
 * NamedExpression => String is expected.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression

@SerialVersionUID(0L)
private[event] final class NamedExpressionNameExtractor extends ((NamedExpression) => String) with Serializable {

  def apply(expression: NamedExpression): String = expression.name
}
