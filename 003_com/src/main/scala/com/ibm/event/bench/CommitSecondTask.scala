/*
 * A serializable task that drains the owner's second queue into the owner's second path through
 * its writer, then returns true.
 */
package com.ibm.event.bench

final class CommitSecondTask(
  owner: IngestState
  ) extends (() => Boolean) with Serializable
{
  def apply(): Boolean =
  {
    owner.writer.drainToFile(owner.secondPath, owner.secondQueue)
    true
  }
}
