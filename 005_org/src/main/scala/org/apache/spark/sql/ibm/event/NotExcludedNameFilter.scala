package org.apache.spark.sql.ibm.event

/** Condition check for names that are not in the exclusion list. */
final class NotExcludedNameFilter(removeExpressions: scala.collection.mutable.ArrayBuffer[String])
    extends Function1[String, Boolean] with Serializable {

  def notInRemoveList(x: String): Boolean = {
    !removeExpressions.contains(x)
  }

  override def apply(alias: String): Boolean = {
    notInRemoveList(alias)
  }
}
