/*
 * Serializable adapter turning an optional node into an iterable of zero or one nodes, suitable
 * for flatMap.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class OptionToIterable(coordinator: Coordinator) extends ((Option[Node]) => Iterable[Node]) with Serializable {

	def apply(option: Option[Node]): Iterable[Node] =

		Option.option2Iterable(option)

}
