/*
 * Passes the owner's buffer and bufferSize to its output's flush, then returns true.
 */
package com.ibm.event.batch

final class FlushCondition(owner : LoadJob) extends (() => Boolean) with Serializable {def apply = {
            owner.output.flush(owner.buffer, owner.bufferSize)
            true
    }
}
