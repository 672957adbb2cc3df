/*
 * Sets the flag when one of the first two expressions has a type outside the six numeric types
 * listed, or when a third or later expression arrives. The flag is never cleared.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.types.{ByteType, DoubleType, FloatType, IntegerType, LongType, ShortType}

/** Fallback case check for non-numeric types. */
final class NonNumericTypeDetector(var flag: Boolean, var index: Int)
    extends Function1[Expression, Unit] with Serializable {

  def checkComplexType(expression: Expression): Unit = {
    // Starting from index 0, the types Int and String set the flag, while Long and Double leave it
    // as it was passed in.
    if (index <= 1) {
      expression.dataType match {
        case LongType | IntegerType | ShortType | FloatType | ByteType | DoubleType =>
        case _ =>
          flag = true
      }
    }
    else {
      flag = true
    }
    index += 1
  }

  override def apply(expression: Expression): Unit = {
    checkComplexType(expression)
  }
}
