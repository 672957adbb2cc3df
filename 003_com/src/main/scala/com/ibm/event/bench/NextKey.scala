/*
 * Ignores its argument and yields the next key from the loop state's sequences.
 */
package com.ibm.event.bench

class NextKey(loop: InsertLoop) extends ((Int) => Int) with Serializable {
  override def apply(i: Int): Int = loop.state.sequences.keys.next()
}
