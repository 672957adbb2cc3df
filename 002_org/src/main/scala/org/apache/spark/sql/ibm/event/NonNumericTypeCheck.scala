/*
 * Folds over expressions, raising a shared flag when either of the first two is not one of six
 * listed numeric types, or when a third arrives. The flag and counter are shared refs read by the
 * caller after the walk; the flag is never cleared here, so it must start false.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.types.{ByteType, DoubleType, FloatType, IntegerType, LongType, ShortType}

import scala.runtime.{BooleanRef, IntRef}

@SerialVersionUID(0L)
final private class NonNumericTypeCheck(flag: BooleanRef, count: IntRef) extends ((org.apache.spark.sql.catalyst.expressions.Expression) => Unit) with Serializable {
  final override def apply(expression: org.apache.spark.sql.catalyst.expressions.Expression): Unit = NonNumericTypeCheck.this.check(expression);
  // Sets the flag for a non-numeric expression and for every expression after the second
  final def check(expression: org.apache.spark.sql.catalyst.expressions.Expression): Unit = {
    // count is 0 and 1 on the first two calls; e.g. Long then String raises the flag on the second
    // call, and DecimalType, not being listed, raises it too.
    if(NonNumericTypeCheck.this.count.elem.<=(1))
      {
        if(expression.dataType.==(LongType).unary_!.&&(expression.dataType.==(IntegerType).unary_!).&&(expression.dataType.==(ShortType).unary_!).&&(expression.dataType.==(FloatType).unary_!).&&(expression.dataType.==(ByteType).unary_!).&&(expression.dataType.==(DoubleType).unary_!))
          NonNumericTypeCheck.this.flag.elem = true
        else
          ()
      }
    else
      NonNumericTypeCheck.this.flag.elem = true;
    NonNumericTypeCheck.this.count.elem = NonNumericTypeCheck.this.count.elem.+(1)
  }
}
