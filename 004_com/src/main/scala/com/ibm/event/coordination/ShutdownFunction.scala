/*
 * Serializable function that makes a session notify its listeners; each session passed must be a
 * StreamBlock, or the cast throws.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class ShutdownFunction(outer: MatchedEntry) extends ((Session) => Unit) with Serializable {

  def shutdown(session: Session) {

    session.asInstanceOf[StreamBlock].notifyListeners

  }

  def apply(session: Session): Unit = shutdown(session)

}
