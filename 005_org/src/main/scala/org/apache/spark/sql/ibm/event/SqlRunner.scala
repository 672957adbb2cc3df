/*
 * Runs a SQL string through the session and prints entries of the shared strings array, the query
 * placed between two of them, and the resulting QueryExecution.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.QueryExecution

@SerialVersionUID(0L)
final class SqlRunner(session: SparkSession)
    extends (String => Unit) with Serializable {

  override def apply(query: String): Unit = runQuery(query)

  private[this] def runQuery(query: String): Unit = {
    println(SqlRunner.strings(1))
    println(new StringContext(SqlRunner.strings(0), SqlRunner.strings(2)).s(query))
    // The dataset's queryExecution is printed to show its plans, and no action such as collect is
    // called on the dataset here.
    val dataset = session.sql(query)
    val execution: QueryExecution = dataset.queryExecution
    println(execution)
  }
}

object SqlRunner {
  private final val strings = Array("", "", "")
}
