/*
 * Serializable lookup that returns the first coordinator node whose id equals the given id, or
 * None.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class NodeFinder(coordinator: Coordinator) extends ((Integer) => Option[Node]) with Serializable {

  def apply(id: Integer): Option[Node] =

    coordinator.getNodes().find(node => node.id == id)

}
