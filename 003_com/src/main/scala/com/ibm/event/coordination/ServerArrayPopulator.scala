/*
 * Fills a server array from child names. Each name becomes a ServerNode at basePath joined to the
 * name, given the store's childOf result for that path plus countPrefix.
 */
package com.ibm.event.coordination

final class ServerArrayPopulator(private val owner: CoordinationSession,
                                 private val basePath: String,
                                 private val servers: Array[NodeBase],
                                 private var index: Int)
    extends (String => Unit) {

  def populate(s1: String): Unit = {
    val s2 = basePath + ConfigKeys.emptyString + s1
    servers(index) = new ServerNode(owner.getStore,
                                    owner.getNamespace,
                                    s2,
                                    owner.getStore.childOf(s2 + ConfigKeys.countPrefix))
    // The index persists between calls, so names land in consecutive slots from the starting
    // index, and more names than free slots throws ArrayIndexOutOfBoundsException.
    index = index + 1
  }

  override def apply(s1: String): Unit = populate(s1)

}
