/*
 * Serializable function that adds to the client a path made of the prefix, the separator value and
 * the child name, in that order.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class PrefixedAppender(owner: CoordinationClient, prefix: String) extends ((String) => Unit) with Serializable {

  def append(child: String): Unit = {

    owner.add(prefix + Delimiters.separator.value + child)
  }

  def apply(child: String): Unit = append(child)

}
