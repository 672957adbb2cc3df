/*
 * Per-index step that folds PredicateHolder.check results into a shared BooleanRef. Once the flag
 * is false, later indexes skip check entirely, so the flag stays false.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression

import scala.runtime.BooleanRef

@SerialVersionUID(0L)
final class ExpressionFlagUpdater(expressions: Seq[Expression],
                                  flag: BooleanRef)
    extends (Int => Unit) with Serializable {

  override def apply(i: Int) =
    if (flag.elem)
      flag.elem = PredicateHolder.check(expressions(i))
}
