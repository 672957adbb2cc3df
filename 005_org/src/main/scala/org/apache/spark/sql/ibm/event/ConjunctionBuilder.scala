/*
 * Joins two expressions with And; used as the step of a reduce, it nests left to right.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{And, Expression}

@SerialVersionUID(0L)
final class ConjunctionBuilder
    extends ((Expression, Expression) => And) with Serializable {

  override def apply(left: Expression, right: Expression) = And(left, right)
}
