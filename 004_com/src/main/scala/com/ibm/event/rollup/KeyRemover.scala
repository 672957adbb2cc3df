package com.ibm.event.rollup

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class KeyRemover(context: RollupContext2) extends (String => Option[String])
                                                                        with Serializable {
  /** Removes the given key from the map of pending files. */
  override def apply(k: String): Option[String] = {
    // scalastyle:on object.name
    context.pendingFiles.remove(k)
  }
}
