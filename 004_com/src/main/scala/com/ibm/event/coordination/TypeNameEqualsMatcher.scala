/*
 * Serializable message predicate that accepts messages whose name equals the captured name under
 * Scala equality.
 */
package com.ibm.event.coordination

import com.ibm.event.api.messages.DatabaseMessage

@SerialVersionUID(0L)
final class TypeNameEqualsMatcher(searchContext: SearchContext, name: String) extends ((DatabaseMessage) => Boolean) with Serializable {

  def matchesName(message: DatabaseMessage) =

    message.getName == name

  def apply(message: DatabaseMessage): Boolean = matchesName(message)

}
