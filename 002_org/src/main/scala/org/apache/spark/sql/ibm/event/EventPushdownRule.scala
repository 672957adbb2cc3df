package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.relation.SourceRelation

import scala.collection.mutable.ArrayBuffer
import scala.runtime.AbstractPartialFunction

/**
 * SQL query pushdown rule. Starting at source nodes (leave nodes) of the logical query plan,
 * an SQL query statement is built recursively. The nodes above the source nodes are removed
 * from the logical query plan while the child node is replaced by the newly created plan node.
 * */
private[spark] class EventPushdownRule(
  context: SchemaContext
) extends AbstractPartialFunction[LogicalPlan, LogicalPlan] with Serializable {

  // scalastyle:off
  import EventPushdownRule._
  // scalastyle:on

  override def applyOrElse[A1 <: LogicalPlan, B1 >: LogicalPlan](plan: A1, default: A1 => B1): B1 =
    plan match {

    // Relation node is leave node in logical plan. There is no pushdown on data source level.
    // The relation is used as starting point to build the SQL query string.
    case lr @ LogicalRelation(sr: SourceRelation, _, _ , _) =>

      // Start a new attribute dictionary.
      val aMap = new AttributeIdMap
      val idMap = aMap.idMap

      val cond = if (context.tableSuffix != "") {
        "" + context.tableSuffix
      } else {
        ""
      }

      // The SQL table symbol.
      val gT: String = tokens(4) + context.tableIndex

      val tab = lr.relation.asInstanceOf[com.ibm.event.datasource.EventRelation].table

      val exprSb = new StringBuilder
      exprSb.append(context.queryPrefix + StringContext(tokens(2), tokens(5), "").s(gT, tab) +
        cond + tokens(1))

      val sqlString = if (context.inlineQueries) {
        exprSb.toString
      } else {
        aMap.storeQueryBuilder(exprSb)
        ""
      }

      // Register (expression ID -> generic SQL alias) pairs to replace IDs by a SQL table headers.
      lr.output.foreach(new ExprIdRegistrar(this, idMap, gT))

      // Attach the sql query to the plan node being passed on
      PushdownPlan(sr, sqlString, aMap, lr)

    case f @ Filter(_, PushdownPlan(sr, sqlString, aMap, child)) =>

       // Parameter of pattern (child symbol, sql string, attribute map) is passed on from child.
       val condition = f.condition

       val sb = new StringBuilder
       sb.append(sqlString)
       sb.append(tokens(0) + context.conditionToSql(condition, aMap) + tokens(3))

        val newSQLstring = sb.toString()
        PushdownPlan(sr, newSQLstring, aMap, f)

    case p @ Project(_, PushdownPlan(sr, sqlString, aMap, child)) =>

      // Append needed columns and aliases.
      val sb = new StringBuilder
      sb.append(sqlString)
      val newSQLstring = context.appendProjection(p.projectList, sb, true, aMap).toString()

      PushdownPlan(sr, newSQLstring, aMap, p)

    case j @ Join(left @ PushdownPlan(sr, sqlString1, aMap1, _), right @ PushdownPlan(_, sqlString2,
    aMap2, _), _, Some(_), _) =>
      aMap1.idMap
      val idMap2 = aMap2.idMap

      // Append the output attributes of each child to its query.
      val sbmt1 = new StringBuilder
      sbmt1.append(sqlString1)
      context.appendAttributes(left.output, sbmt1, aMap1, context.attributeMode)
      val sbmt2 = new StringBuilder
      sbmt2.append(sqlString2)
      context.appendAttributes(right.output, sbmt2, aMap2, context.attributeMode)

      val dir1 = aMap1.sqlHeader ++ sbmt1.toString
      val dir2 = aMap2.sqlHeader ++ sbmt2.toString
      sbmt1.clear()
      sbmt2.clear()

      aMap1.reset
      aMap2.reset

      // Keep the child queries inline or store them in the attribute dictionaries.
      if (context.inlineQueries) {
        sbmt1.append(dir1)
        sbmt2.append(dir2)
      } else {
        aMap1.storeQuery(dir1)
        aMap2.storeQuery(dir2)
      }

      val newSQLstring = context.joinToSql(j, j.condition.get, right, left,
        sbmt2, sbmt1, aMap2, aMap1, context.joinMode)

      // Take over the ids of the right child.
      aMap1.mergeIdMap(idMap2)
      PushdownPlan(sr, newSQLstring, aMap1, j)

    case a @Aggregate(groups, aggs, child @ PushdownPlan(sr, sqlString, aMap, _)) =>

      aMap.idMap

      // Append the output attributes of the child to its query.
      val sb1 = new StringBuilder
      sb1.append(sqlString)
      context.appendAttributes(child.output, sb1, aMap, context.attributeMode)
      val dir = aMap.sqlHeader ++ sb1.toString
      sb1.clear

      aMap.reset

      // Keep the child query inline or store it in the attribute dictionary.
      if (context.inlineQueries) {
        sb1.append(dir)
      } else {
        aMap.storeQuery(dir)
      }

      val newSQLstring = context.appendAggregate(a, sb1, false, aMap).toString

      PushdownPlan(sr, newSQLstring, aMap, a)

    case u@Union(
    PushdownPlan(sr, sqlString1, aMap1, _) ::
    PushdownPlan(_, sqlString2, aMap2, _) :: Nil) =>

      aMap1.idMap
      aMap1.mergeIdMap(aMap2.idMap)

      // Append a second SELECT statement.
      val newSQLstring = sqlString1 + sqlString2

      PushdownPlan(sr, newSQLstring, aMap1, u)

    case i@Intersect(PushdownPlan(sr, sqlString1, aMap1, _),
    PushdownPlan(_, sqlString2, aMap2, _), _) =>

      aMap1.idMap
      aMap1.mergeIdMap(aMap2.idMap)

      // Append a second SELECT statement.
      val newSQLstring = sqlString1 + sqlString2

      PushdownPlan(sr, newSQLstring, aMap1, i)

    case e@Except(PushdownPlan(sr, sqlString1, aMap1, child1),
    PushdownPlan(_, sqlString2, aMap2, _), _) =>

      aMap1.idMap
      aMap1.mergeIdMap(aMap2.idMap)

      // Append a second SELECT statement.
      val newSQLstring = sqlString1 + sqlString2

      PushdownPlan(sr, newSQLstring, aMap1, e)

    case l@LocalLimit(limitExpr, PushdownPlan(sr, sqlString, aMap, child)) =>

      aMap.idMap

      PushdownPlan(sr, sqlString, aMap, l)

    case s@Sort(_, _, PushdownPlan(sr, sqlString, aMap, child)) =>

      aMap.idMap

      PushdownPlan(sr, sqlString, aMap, s)

    case x@Window(_, _, _, PushdownPlan(sr, sqlString, aMap, child)) =>

      aMap.idMap

      PushdownPlan(sr, sqlString, aMap, x)

    case _ => default(plan)
  }

  override def isDefinedAt (logicalPlan: LogicalPlan): Boolean = logicalPlan match {
    case l @ LogicalRelation(_: SourceRelation, _, _, _) => true
    case Filter(_, PushdownPlan(_, _, _, _)) => true
    case Project(_, PushdownPlan(_, _, _, _)) => true
    case Join(PushdownPlan(_, _, _, _), PushdownPlan(_, _, _, _), _, Some(_), _) => true
    case Aggregate(_, _, PushdownPlan(_, _, _, _)) => true
    case Union(PushdownPlan(_, _, _, _) :: PushdownPlan(_, _, _, _) :: Nil) => true
    case Intersect(PushdownPlan(_, _, _, _), PushdownPlan(_, _, _, _), _) => true
    case Except(PushdownPlan(_, _, _, _), PushdownPlan(_, _, _, _), _) => true
    case LocalLimit(_, PushdownPlan(_, _, _, _)) => true
    case Sort(_, _, PushdownPlan(_, _, _, _)) => true
    case Window(_, _, _, PushdownPlan(_, _, _, _)) => true
    case _ => false
  }
}

private object EventPushdownRule {

  /** Per-position XOR masks of the encoded query fragments. */
  private val mask = Array(38, 31, 51, 45, 25, 48, 36)

  /** Query fragments, decoded from two length-prefixed blocks. */
  private val tokens: Array[String] = {
    val out = new ArrayBuffer[String](6)
    unpack("", 9, 14, out)
    unpack("", 4, 10, out)
    out.toArray
  }

  // Each entry after the first is preceded by a character holding its length.
  private def unpack(packed: String, firstLength: Int, key: Int, out: ArrayBuffer[String]): Unit = {
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = packed.substring(start, start + length).toCharArray
      for (k <- chars.indices) {
        chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
      }
      out += new String(chars).intern()
      start += length
      if (start < packed.length) {
        length = packed.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
  }
}
