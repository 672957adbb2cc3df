/*
 * Ignores its argument and yields the next value from the loop state's sequences.
 */
package com.ibm.event.bench

class NextValue(loop: InsertLoop) extends ((Int) => Int) with Serializable {
  override def apply(i: Int): Int = loop.state.sequences.values.next()
}
