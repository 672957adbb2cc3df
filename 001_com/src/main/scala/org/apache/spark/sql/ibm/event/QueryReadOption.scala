package org.apache.spark.sql.ibm.event

/**
 * Which snapshot of the engine's data a query reads: any snapshot the engine has at hand, or
 * one taken when the query starts.
 */
object QueryReadOption extends Enumeration {
  type QueryReadOption = Value
  val SnapshotAny, SnapshotNow = Value
}
