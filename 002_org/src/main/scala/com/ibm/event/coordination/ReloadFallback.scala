/*
 * Reload trigger set on a single key; it acts only while still listed in the owner's tasks.
 */
package com.ibm.event.coordination

final class ReloadFallback(owner: BlockReader) extends Refreshable {
  override def refresh() = {
    owner.getTasks contains this match {

      case true ⇒
        owner.reload()
        owner.notifyListeners()
      case false ⇒
        owner.getLog debug ""
    }
  }
}
