/*
 * Plans a RelationPlan as a physical scan. The relation turns the plan's child into an RDD of
 * rows, which is converted to internal rows if the relation asks for that. The result is wrapped
 * in an RDDScanExec over the child's output attributes. Any other plan yields nothing.
 */
package org.apache.spark.sql.rdd

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.DataSourceStrategy
import org.apache.spark.sql.plan.logical.RelationPlan
import org.apache.spark.sql.{Row, execution}

 object RddScanStrategy extends org.apache.spark.sql.execution.SparkStrategy {
   private val scanName = ""

   def apply(plan: LogicalPlan): Seq[SparkPlan] = {
     plan match {
       case relationPlan: RelationPlan =>
         val relation = relationPlan.source
         val child = relationPlan.child
         // A null source or child gives Nil, so other strategies can still plan this node.
         if (relation != null && child != null) {
           val rdd = relation.logicalPlanToRDD(child)
           val internalRow = toInternalRowRdd(relation, child.output, rdd)
           execution.RDDScanExec(child.output, internalRow, scanName) :: Nil
         } else {
           Nil
         }
       case _ => Nil
     }
   }

   private def toInternalRowRdd(source: org.apache.spark.sql.sources.BaseRelation, seq: Seq[Attribute], rdd: RDD[Row]): RDD[InternalRow] ={
     if (source.needConversion) {
       DataSourceStrategy.toCatalystRDD(source, seq, rdd)
     }
     else
       // Without conversion the cast is unchecked, so the relation must already produce
       // InternalRow objects.
       rdd.asInstanceOf[RDD[InternalRow]]
   }
 }
