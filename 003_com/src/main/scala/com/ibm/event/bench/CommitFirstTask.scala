/*
 * A serializable task that drains the owner's first queue into the owner's first path through its
 * writer, then returns true.
 */
package com.ibm.event.bench

final class CommitFirstTask(
  owner: IngestState
  ) extends (() => Boolean) with Serializable
{
  def apply(): Boolean =
  {
    owner.writer.drainToFile(owner.firstPath, owner.firstQueue)
    true
  }
}
