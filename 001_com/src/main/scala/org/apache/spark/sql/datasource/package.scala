package org.apache.spark.sql

import org.apache.spark.sql.sources.{ExpressionContext, PushDownSource}

/** The pushdown source and its operations under the names the 005 pushdown rules use. */
package object datasource {
  type PushdownSource = PushDownSource

  object PushdownOperation {
    val condition: ExpressionContext.ExpressionContext = ExpressionContext.CONDITION
    val projection: ExpressionContext.ExpressionContext = ExpressionContext.PROJECTION
    val aggregation: ExpressionContext.ExpressionContext = ExpressionContext.AGGREGATE
    val grouping: ExpressionContext.ExpressionContext = ExpressionContext.GROUPING
    val ordering: ExpressionContext.ExpressionContext = ExpressionContext.ORDERING
  }
}
