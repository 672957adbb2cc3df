/*
 * Appends the SQL for one expression per index into builder, acting as a function from position to
 * effect, so iterating indices 0 until expressions.length builds a separated list.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

/**
  * dynamically appends list of expressions to a builder, separated by a fixed separator
  */
@SerialVersionUID(0L)
final private class ExprListAppender(typeMapper: SqlRenderer,
                                     sqlSink: SqlSink,
                                     expressions: Seq[Expression],
                                     builder: StringBuilder) extends ((Int) => Any) with Serializable {
  def appendExpression(i: Int): Any = {
    val expression = expressions(i)
    val sql = typeMapper.expressionSql(expression, sqlSink)
    builder.append(sql)

    // With three expressions the separator follows indices 0 and 1 only, never the last.
    if (i < expressions.length - 1) {
      builder.append(ExprListAppender.separator)
    }
  }

  override def apply(v1: Int): Any = appendExpression(v1)
}

private final object ExprListAppender {
  private val mask: Array[Int] = Array(113, 81, 91, 50, 54, 28, 126)

  // literals are stored XOR-masked and decoded once
  private def decode(chunk: String, key: Int): String =
    chunk.zipWithIndex.map { case (ch, i) => (ch ^ key ^ mask(i % 7)).toChar }.mkString.intern()

  /**
   * Decoded once, when the companion object is first used.
   */
  final val separator: String = decode("", 89)
}
