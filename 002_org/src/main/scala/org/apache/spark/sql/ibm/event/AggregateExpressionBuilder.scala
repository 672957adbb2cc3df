/*
 * Walks an aggregate's output expressions in order, using the shared IntRef as position, and
 * splits them over several buffers. Positions below the grouping-expression count feed either
 * aggBuffer and idBuffer or selectBuffer, depending on the grouped flag. Positions from that count
 * onward add a described expression to groupBuffer and a translation to selectBuffer. In grouped
 * mode selectBuffer is written once, at the last position below the count, so ids and translations
 * gathered earlier must be complete by then.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.types.{DoubleType, LongType}

import scala.collection.mutable.StringBuilder
import scala.runtime.{BooleanRef, IntRef}

object AggregateExpressionBuilder {
  /**
   * Fixed text pieces spliced around ids and translations, read by index; the builder reads
   * entries 0 through 7.
   */
  final private val fragments: Array[String] = Array.apply[String]("", "", "", "", "", "", "", "")
}
@SerialVersionUID(0L)
final private class AggregateExpressionBuilder(translator: SchemaContext, context: AttributeIdMap, aggregate: Aggregate, groupBuffer: StringBuilder, selectBuffer: StringBuilder, aggBuffer: StringBuilder, idBuffer: StringBuilder, grouped: BooleanRef, index: IntRef) extends ((NamedExpression) => Unit) with Serializable {
  final override def apply(expression: NamedExpression): Unit = AggregateExpressionBuilder.this.process(expression);
  final def process(expression: NamedExpression): Unit = {
    if(AggregateExpressionBuilder.this.index.elem.<(AggregateExpressionBuilder.this.aggregate.groupingExpressions.size))
      if(AggregateExpressionBuilder.this.grouped.elem)
        {
          AggregateExpressionBuilder.this.aggBuffer.append(AggregateExpressionBuilder.this.translator.translate(expression, AggregateExpressionBuilder.this.context));
          // Fragment 2 prefixes the id list once, on the first grouped expression, and each id is
          // then concatenated as decimal text with no separator added here.
          if(AggregateExpressionBuilder.this.idBuffer.isEmpty)
            AggregateExpressionBuilder.this.idBuffer.append(AggregateExpressionBuilder.fragments.apply(2))
          else
            ()
          ;
          AggregateExpressionBuilder.this.idBuffer.append("".+(expression.exprId.id));
          // Reached at the last position below the grouping count, e.g. index 1 with 2 grouping
          // expressions; selectBuffer is built as fragment 1, ids, fragment 4, translations,
          // fragment 0, ids again, fragment 5, and the assert requires nothing to have been
          // written to it before.
          if(AggregateExpressionBuilder.this.index.elem.+(1).==(AggregateExpressionBuilder.this.aggregate.groupingExpressions.size))
            {
              scala.Predef.assert(AggregateExpressionBuilder.this.selectBuffer.isEmpty);
              AggregateExpressionBuilder.this.selectBuffer.append(AggregateExpressionBuilder.fragments.apply(1).+(AggregateExpressionBuilder.this.idBuffer).+(AggregateExpressionBuilder.fragments.apply(4)).+(AggregateExpressionBuilder.this.aggBuffer).+(AggregateExpressionBuilder.fragments.apply(0)).+(AggregateExpressionBuilder.this.idBuffer).+(AggregateExpressionBuilder.fragments.apply(5)))
            }
          else
            ()
        }
      else
        {
          val dt: org.apache.spark.sql.types.DataType = expression.dataType;
          // Long and Double expressions are translated as they are; any other type gets fragment
          // 3, its expression id and fragment 7 before the translation.
          if(dt.==(LongType))
            AggregateExpressionBuilder.this.selectBuffer.append(AggregateExpressionBuilder.this.translator.translate(expression, AggregateExpressionBuilder.this.context))
          else
            if(expression.dataType.==(DoubleType))
              AggregateExpressionBuilder.this.selectBuffer.append(AggregateExpressionBuilder.this.translator.translate(expression, AggregateExpressionBuilder.this.context))
            else
              {
                AggregateExpressionBuilder.this.selectBuffer.append(AggregateExpressionBuilder.fragments.apply(3).+(expression.exprId.id).+(AggregateExpressionBuilder.fragments.apply(7)));
                AggregateExpressionBuilder.this.selectBuffer.append(AggregateExpressionBuilder.this.translator.translate(expression, AggregateExpressionBuilder.this.context));
                AggregateExpressionBuilder.this.selectBuffer.append("")
              }
        }
    else
      {
        // Only the first position at the grouping count writes fragment 6 to groupBuffer; later
        // described expressions follow with no separator added here.
        if(AggregateExpressionBuilder.this.index.elem.==(AggregateExpressionBuilder.this.aggregate.groupingExpressions.size))
          AggregateExpressionBuilder.this.groupBuffer.append(AggregateExpressionBuilder.fragments.apply(6))
        else
          ();
        AggregateExpressionBuilder.this.groupBuffer.append(AggregateExpressionBuilder.this.translator.describe(expression));
        AggregateExpressionBuilder.this.selectBuffer.append(AggregateExpressionBuilder.this.translator.translate(expression, AggregateExpressionBuilder.this.context))
      }
    ;
    // Advanced on every path so positions stay aligned with the order of calls.
    AggregateExpressionBuilder.this.index.elem = AggregateExpressionBuilder.this.index.elem.+(1)
  }
}
