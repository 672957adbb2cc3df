/*
 * Serializable function that passes the captured stream block to each visitor it is applied to.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class OwnerVisitor(owner: StreamBlock) extends ((ClusterVisitor) => Unit) with Serializable {

  def visit(visitor: ClusterVisitor) {

    visitor.visit(owner)

  }

  def apply(visitor: ClusterVisitor): Unit = visit(visitor)

}
