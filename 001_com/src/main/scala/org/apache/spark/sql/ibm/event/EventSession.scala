package org.apache.spark.sql.ibm.event

import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.pushdown.rules.PushdownRule
import org.apache.spark.sql.rdd.RddScanStrategy

import com.ibm.event.datasource.EventRelation
import com.ibm.event.oltp.{EventContext, EventError}

/**
 * A Spark session over one engine database. Its optimizer moves the operators the engine runs
 * into the engine table's scan (PushdownRule) and its planner scans the engine's answer
 * (RddScanStrategy).
 */
class EventSession(sc: SparkContext, val dbName: String) extends SparkSession(sc) {

  experimental.extraOptimizations = experimental.extraOptimizations :+ PushdownRule
  experimental.extraStrategies = experimental.extraStrategies :+ RddScanStrategy

  @volatile private var queryReadOption = QueryReadOption.SnapshotAny

  def openDatabase(): Option[EventError] = EventContext.openDatabase(dbName)

  /** The engine table as a DataFrame; fails when the catalog has no such table. */
  def loadEventTable(tableName: String): DataFrame =
    baseRelationToDataFrame(EventRelation(dbName, tableName)(sqlContext))

  def loadEventTableAsync(tableName: String): Future[DataFrame] =
    Future(loadEventTable(tableName))(ExecutionContext.global)

  /** Sets the read option named (in any case); other names leave it as it is. */
  def setQueryReadOption(option: String): Unit =
    QueryReadOption.values.find(_.toString.equalsIgnoreCase(option)) match {
      case Some(o) => queryReadOption = o
      case None => logWarning(s"unknown query read option '$option', keeping $queryReadOption")
    }

  def getQueryReadOption: QueryReadOption.QueryReadOption = queryReadOption

  /** Degree of parallelism the engine is asked for; -1 leaves it to the engine. */
  def getParallelDegree: Int = -1

  def isIndexBasedPlanEnabled: Boolean = true

  def getSchemaVersion: Long = EventSessionUtil.getSchemaVersion

  def setSQLConfString(key: String, value: String): Unit = sessionState.conf.setConfString(key, value)

  def listTables(): Seq[String] =
    EventContext.getEventContext(dbName).getTableNamesAndSchemas.map(_._1).toSeq

  /** Runs the statements of a file, separated by ';', and returns the last one's result. */
  def sqlFile(path: String): DataFrame = {
    val source = Source.fromFile(path)
    val text = try source.mkString finally source.close()
    text.split(";").map(_.trim).filter(_.nonEmpty).map(sql).lastOption.getOrElse(emptyDataFrame)
  }
}
