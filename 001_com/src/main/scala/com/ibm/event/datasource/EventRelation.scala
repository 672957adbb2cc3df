/*
 * Exposes one event-store table to Spark as a relation that takes pushed-down work: the schema
 * comes from a schema cache, and the planner asks which expressions and plan nodes it accepts. An
 * accepted plan goes to GenerateSiQL, which returns a SiQL string and byte buffers, and both go
 * into an EventRDD. The parallel degree, index-plan flag and read option come from the session
 * when it is an EventSession, and defaults are used otherwise.
 */
package com.ibm.event.datasource

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SQLContext, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.ibm.event.{EventPushDowns, EventSession, EventSessionSchemaCache, QueryReadOption, GenerateSiQL}
import org.apache.spark.sql.sources.ExpressionContext._
import org.apache.spark.sql.sources.{BaseRelation, PushDownSource}
import org.apache.spark.sql.types.StructType

import com.ibm.event.common.Logging

object EventRelation extends Logging {
  val EVENT_TABLE = "event.table"
  val EVENT_DB = "event.db"
}

case class EventRelation(val database: String, 
                         val table: String)
                        (@transient val sqlContext: SQLContext)
      extends BaseRelation with PushDownSource {

  /**
   * The schema is looked up once, when the relation is built, by database and table name.
   */
  override val schema: StructType = EventSessionSchemaCache.getTableSchema(database, table).schema

  /**
   * False tells Spark that the RDD already yields internal rows, which is why logicalPlanToRDD can
   * cast the RDD directly.
   */
  override val needConversion: Boolean = false

  override def isMultiplePartitionExecution(): Boolean = true

  /**
   * LIMIT accepts only integer literals, so LIMIT 10 is pushed down but a computed limit is not;
   * aggregates have their own rule.
   */
  override def supportExpression(expr: Expression, context: ExpressionContext): Boolean = {
    if (context != LIMIT) {
      if (context != AGGREGATE) {
        EventPushDowns.supportExpression(expr)
      } else {
        EventPushDowns.canPushDownAggregate(expr)
      }
    } else {
      // only integer literal limits are pushed down
      expr match {
        case IntegerLiteral(intValue) => true
        case _ => false
      }
    }
  }

  /**
   * Joins are decided by join type and condition; sorts, set operations, windows and any unlisted
   * node stay in Spark.
   */
  override def supportLogicalPlan(plan: LogicalPlan) = plan match {
    case Join(left, right, joinType, condition, _) => EventPushDowns.pushdownJoin(joinType, condition, left, right)
    case union: Union => false
    case intersect: Intersect => false
    case except: Except => false
    case window: Window => false
    case filter: Filter => true
    case project: Project => true
    case aggregate: Aggregate => true
    case sort: Sort => false
    case localLimit: LocalLimit => true
    case _ => false
  }

  override def logicalPlanToRDD(plan: LogicalPlan): RDD[Row] = {
    // A plain SparkSession gets degree -1 with index plans enabled.
    val (degree, indexPlanEnabled) = sqlContext.sparkSession match {
      case eventSession: EventSession =>
        (eventSession.getParallelDegree,eventSession.isIndexBasedPlanEnabled)
      case _: SparkSession => (-1,true)
    }
    val option = sqlContext.sparkSession match {
      case eventSession: EventSession => eventSession.getQueryReadOption
      case _: SparkSession => QueryReadOption.SnapshotAny
    }
    // An answer without columns has no bytes per row: the first column is read, then dropped.
    val read = if (plan.output.isEmpty) Project(plan.collectLeaves().head.output.take(1), plan) else plan
    val (siql, tranScanBuffs) = generateSiql(read, degree, indexPlanEnabled, option)

    val rdd = new EventRDD(sqlContext.sparkContext, read.schema, database, siql, tranScanBuffs)
    (if (plan.output.isEmpty) rdd.map(_ => InternalRow.empty) else rdd).asInstanceOf[RDD[Row]]
  }


  private def generateSiql(
    plan: LogicalPlan, degree: Int,
    indexPlanEnabled: Boolean,
    option: QueryReadOption.QueryReadOption):
      (String, Seq[Array[Byte]]) = {

    GenerateSiQL.getSiQLString(plan,degree,indexPlanEnabled,option)
  }

}
