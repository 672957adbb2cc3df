/*
 * Serializable node predicate that accepts a node exactly when the node reports itself as active;
 * the coordinator passed in is not consulted.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class ActiveNodeFilter(coordinator: Coordinator) extends ((Node) => Boolean) with Serializable {

  def isActive(node: Node) = node.isActive

  def apply(node: Node): Boolean = isActive(node)

}
