package org.apache.spark.sql.pushdown.rules

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan, Statistics}
import org.apache.spark.sql.datasource.PushdownSource

/**
 * A Pushdown Leaf node. Only contains output attribute and relation.
 * with the original statistics
 */
case class PushdownLeafNode(source: PushdownSource, child: LogicalPlan)
  extends LeafNode {


  override def output: Seq[Attribute] = child.output

  override def toString: String = s"$productPrefix[${source.getClass.getName}]${output} ${child}"

  override def simpleString(maxFields: Int): String = toString

  // use original statistics.
  override def computeStats(): Statistics = child.stats
}
