/*
 * Serializable function that gets each Row's primary key from the runner of the RollUpUnit held by
 * the RollupContext, looked up again on every call.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row

class PrimaryKeyExtractor(context: RollupContext) extends (Row => Row) with Serializable {
  override def apply(row: Row): Row = context.rollUpUnit.runner.getPrimaryKey(row)
}
