/*
 * Serializable function that hands its ConditionSet to the visit method of whatever visitor it is
 * applied to.
 */
package com.ibm.event.coordination

final class AcceptFunction(owner: ConditionSet) extends Serializable with (ConditionVisitor => Unit) {
 outer =>

  override def apply(v1: ConditionVisitor) = accept(v1)

  @inline def accept(visitor: ConditionVisitor) = visitor.visit(owner)
}
