/*
 * Serializable node predicate that is true for the node whose id equals the leader id in the
 * coordinator's current state.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class LeaderMatcher(coordinator: Coordinator) extends ((Node) => Boolean) with Serializable {

  def isLeader(node: Node) = node.id == coordinator.getState.getLeaderNodeID

  def apply(node: Node): Boolean = isLeader(node)

}
