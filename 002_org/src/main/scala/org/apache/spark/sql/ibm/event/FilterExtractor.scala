package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.types._

/**
  * Extracts filters for attributes (columns) of type: numeric, date, timestamp,
  * boolean, string.
  */
private object FilterExtractor {

  /**
    * Return a [[FilterSpec]] for this expression.
    *
    * @param expression expression, usually a comparison
    * @return [[FilterSpec]] or None, if the expression could not be converted to a valid filter
    */
  def extractFilter(expression: Expression): Option[FilterSpec] = {
    expression match {
      case filter@BinaryComparison(left: AttributeReference, right: Literal) =>
        right.dataType match {
          case _: NumericType | _: DateType | _: TimestampType | _: BooleanType | _: StringType =>
          case _ => return None
        }
        filter match {
          case _: EqualTo | _: EqualNullSafe =>
            Some(AttributeComparison(left, right, filter))
          case _: LessThan | _: LessThanOrEqual =>
            Some(AttributeFilter(left, lowerBound = None,
              upperBound = Some(EventFilterOps.toBoundPredicate(filter).asInstanceOf[LiteralBoolPair])))
          case _: GreaterThan | _: GreaterThanOrEqual =>
            Some(AttributeFilter(left, upperBound = None,
              lowerBound = Some(EventFilterOps.toBoundPredicate(filter).asInstanceOf[LiteralFlag])))
        }
      case _ =>
        None
    }
  }
}
