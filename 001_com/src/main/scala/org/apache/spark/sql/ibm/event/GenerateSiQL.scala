package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import com.ibm.event.EventException
import com.ibm.event.datasource.EventRelation

/**
 * Writes the query text the engine runs for the plan a pushdown leaf holds: a LogicalRelation
 * over an EventRelation under Filters and Projects, then at most one Aggregate or LocalLimit.
 * The text is one SELECT over "database"."table" (names quoted as written); its columns are the
 * plan's output, in order, with the types of the plan's schema.
 */
object GenerateSiQL {

  /** The parts of the SELECT, and the text each output attribute stands for. */
  private case class Select(columns: Seq[String], from: String, where: Seq[String],
                            groupBy: Seq[String], limit: Option[Int], names: Map[ExprId, String]) {
    override def toString: String =
      "SELECT " + columns.mkString(", ") + " FROM " + from +
        (if (where.isEmpty) "" else " WHERE " + where.mkString(" AND ")) +
        (if (groupBy.isEmpty) "" else " GROUP BY " + groupBy.mkString(", ")) +
        limit.map(n => s" FETCH FIRST $n ROWS ONLY").getOrElse("")
  }

  /**
   * The query text for the plan and the payloads that go with it (none: the text holds all).
   * The engine reads the latest data, so the degree, the index plan flag and the read option
   * add nothing to the text.
   */
  def getSiQLString(plan: LogicalPlan, degree: Int, indexPlanEnabled: Boolean,
                    option: QueryReadOption.QueryReadOption): (String, Seq[Array[Byte]]) =
    (select(plan).toString, Seq.empty)

  private def select(plan: LogicalPlan): Select = plan match {
    case LogicalRelation(relation: EventRelation, output, _, _) =>
      val names = output.map(a => a.exprId -> quote(a.name)).toMap
      Select(output.map(a => names(a.exprId)), quote(relation.database) + "." + quote(relation.table),
        Nil, Nil, None, names)
    case Filter(condition, child) =>
      val s = select(child)
      s.copy(where = s.where :+ sql(condition, s.names))
    case Project(projectList, child) =>
      val s = select(child)
      project(s.copy(), projectList, s.names)
    case Aggregate(grouping, aggregates, child) =>
      val s = select(child)
      project(s.copy(groupBy = grouping.map(sql(_, s.names))), aggregates, s.names)
    case LocalLimit(IntegerLiteral(n), child) =>
      select(child).copy(limit = Some(n))
    case other =>
      throw new EventException("the engine cannot run " + other.nodeName)
  }

  private def project(s: Select, list: Seq[NamedExpression], names: Map[ExprId, String]): Select = {
    val texts = list.map(e => e.exprId -> sql(e, names))
    s.copy(columns = texts.map(_._2), names = names ++ texts)
  }

  private def quote(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

  private def typeName(dataType: DataType): String = dataType match {
    case ByteType | ShortType => "SMALLINT"
    case IntegerType => "INTEGER"
    case LongType => "BIGINT"
    case FloatType => "REAL"
    case DoubleType => "DOUBLE"
    case BooleanType => "BOOLEAN"
    case StringType => "VARCHAR(32672)"
    case _ => throw new EventException("no engine type for " + dataType.simpleString)
  }

  private def literal(value: Any, dataType: DataType): String = (value, dataType) match {
    case (null, _) => s"CAST(NULL AS ${typeName(dataType)})"
    case (s: UTF8String, _) => "'" + s.toString.replace("'", "''") + "'"
    case (d: Double, _) => doubleLiteral(d)
    case (f: Float, _) => doubleLiteral(f.toDouble)
    case (b: Boolean, _) => if (b) "TRUE" else "FALSE"
    case (v, _) => v.toString
  }

  /** A DOUBLE, not a DECIMAL: the text has an exponent. */
  private def doubleLiteral(d: Double): String = {
    val text = java.lang.Double.toString(d)
    if (text.contains("E")) text else text + "E0"
  }

  private def sql(expr: Expression, names: Map[ExprId, String]): String = {
    def s(e: Expression) = sql(e, names)
    expr match {
      case Alias(child, _) => s(child)
      case a: Attribute =>
        names.getOrElse(a.exprId, throw new EventException("unknown column " + a.name))
      case Literal(value, dataType) => literal(value, dataType)
      case And(l, r) => s"(${s(l)} AND ${s(r)})"
      case Or(l, r) => s"(${s(l)} OR ${s(r)})"
      case Not(c) => s"(NOT ${s(c)})"
      case IsNull(c) => s"(${s(c)} IS NULL)"
      case IsNotNull(c) => s"(${s(c)} IS NOT NULL)"
      case EqualTo(l, r) => s"(${s(l)} = ${s(r)})"
      case LessThan(l, r) => s"(${s(l)} < ${s(r)})"
      case LessThanOrEqual(l, r) => s"(${s(l)} <= ${s(r)})"
      case GreaterThan(l, r) => s"(${s(l)} > ${s(r)})"
      case GreaterThanOrEqual(l, r) => s"(${s(l)} >= ${s(r)})"
      case Add(l, r, _) => s"(${s(l)} + ${s(r)})"
      case Subtract(l, r, _) => s"(${s(l)} - ${s(r)})"
      case Multiply(l, r, _) => s"(${s(l)} * ${s(r)})"
      case In(value, list) => s"(${s(value)} IN (${list.map(s).mkString(", ")}))"
      case InSet(child, values) =>
        s"(${s(child)} IN (${values.toSeq.map(literal(_, child.dataType)).mkString(", ")}))"
      case Cast(child, dataType, _, _) => s"CAST(${s(child)} AS ${typeName(dataType)})"
      case AggregateExpression(function, _, false, None, _) => function match {
        case Count(Seq(Literal(value, _))) if value != null => "COUNT(*)"
        case Count(Seq(child)) => s"COUNT(${s(child)})"
        // the sum has the type of Spark's sum (BIGINT of integers), not of the column
        case sum @ Sum(child, _) => s"SUM(CAST(${s(child)} AS ${typeName(sum.dataType)}))"
        case Min(child) => s"MIN(${s(child)})"
        case Max(child) => s"MAX(${s(child)})"
        case other => throw new EventException("the engine cannot compute " + other.prettyName)
      }
      case other => throw new EventException("the engine cannot evaluate " + other.sql)
    }
  }
}
