/*
 * Renders the aggregate expressions of an Aggregate into SQL text, one expression per call,
 * writing into builders shared with the caller. The shared index counts calls: the first
 * groupingExpressions.size calls are treated as grouping positions, and every later call as an
 * output column. When isGrouping is set, grouping positions feed groupingList and groupingIds, and
 * the last of them writes one combined entry into aggregateList. Otherwise each grouping position
 * goes straight to aggregateList. Calls must therefore follow the order of the aggregate list,
 * with index starting at zero.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.types.{DoubleType, LongType}

import scala.runtime.{BooleanRef, IntRef}

/**
  * appends aggregate expressions to the select and aggregate list
  *
  */
@SerialVersionUID(0L)
final private class AggregateExpressionAppender(typeMapper: SqlRenderer,
                                                sqlSink: SqlSink,
                                                aggregate: Aggregate,
                                                selectList: StringBuilder,
                                                aggregateList: StringBuilder,
                                                groupingList: StringBuilder,
                                                groupingIds: StringBuilder,
                                                isGrouping: BooleanRef,
                                                index: IntRef)
  extends ((NamedExpression) => Unit) with Serializable {
  def appendAggregateExpression(expression: NamedExpression): Unit = {

    import AggregateExpressionAppender.{sqlFragments => f}

    if (index.elem < aggregate.groupingExpressions.size) {

      // In grouping mode nothing reaches aggregateList until the final grouping position.
      if (isGrouping.elem) {
        groupingList.append(typeMapper.namedExpressionSql(expression, sqlSink))

        if (groupingIds.isEmpty) {
          groupingIds.append(f(0))
        }
        groupingIds.append("" + expression.exprId.id)

        // With two grouping expressions this fires on the second call (index 1), and the entry
        // places groupingIds twice around groupingList.
        if ((index.elem + 1) == aggregate.groupingExpressions.size) {
          // This holds because earlier grouping-mode calls never write to aggregateList.
          assert(aggregateList.isEmpty)

          aggregateList.append(
            new StringBuilder()
              .append(f(5)).append(groupingIds)
              .append(f(1)).append(groupingList)
              .append(f(7)).append(groupingIds)
              .append(f(2))
              .toString())
        }
      } else {
        // expressions other than Long or Double are prefixed with their expression id
        expression.dataType match {
          case LongType | DoubleType => aggregateList.append(typeMapper.namedExpressionSql(expression, sqlSink))
          case _ =>
            aggregateList.append(f(4) + expression.exprId.id + f(6))
            aggregateList.append(typeMapper.namedExpressionSql(expression, sqlSink))
            aggregateList.append("")
        }
      }
    } else {
      // Only the first output position, for example index 2 with two grouping expressions, gets
      // the f(3) prefix in selectList.
      if (index.elem == aggregate.groupingExpressions.size) {
        selectList.append(f(3))
      }

      selectList.append(typeMapper.outputName(expression))
      aggregateList.append(typeMapper.namedExpressionSql(expression, sqlSink))
    }

    index.elem += 1
  }

  override def apply(v1: NamedExpression): Unit = appendAggregateExpression(v1)
}

private final object AggregateExpressionAppender {
  private val mask: Array[Int] = Array(43, 2, 5, 100, 49, 78, 3)

  // literals are stored XOR-masked and decoded once
  private def decode(chunk: String, key: Int): String =
    // Position i uses mask(i % 7), so position 8 reuses mask(1), and intern makes equal results
    // share one instance.
    chunk.zipWithIndex.map { case (ch, i) => (ch ^ key ^ mask(i % 7)).toChar }.mkString.intern()

  // first chunk has firstLength chars, every further chunk is preceded by its length
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val out = scala.collection.mutable.ArrayBuffer[String]()
    var length = firstLength
    var pos = 0
    var more = true
    while (more) {
      out += decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos < packed.length) {
        length = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    out
  }

  /**
   * The indices run on without a gap, so the second run starts right after the last entry of the
   * first.
   */
  private val sqlFragments: Array[String] = (unpack("", 2, 45) ++ unpack("", 11, 81)).toArray
}
