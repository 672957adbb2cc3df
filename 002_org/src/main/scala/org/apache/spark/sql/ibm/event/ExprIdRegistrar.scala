/*
 * Serializable callback that records each AttributeReference's expression id in a caller-owned
 * mutable map, tagging it with the label fixed at construction.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.AttributeReference

import scala.collection.mutable

@SerialVersionUID(0L)
private[event] final class ExprIdRegistrar(private val entries: mutable.Map[Long, (String, String)],
    private val label: String) extends ((AttributeReference) => Unit) with Serializable {

  @inline
  def register(reference: AttributeReference): Unit = entries(reference.exprId.id) = (label, "")

  /**
   * Writes the same entry as register, so both entry points behave identically.
   */
  override def apply(reference: AttributeReference): Unit = entries(reference.exprId.id) = (label, "")
}
