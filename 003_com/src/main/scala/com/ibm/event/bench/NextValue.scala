package com.ibm.event.bench

class NextValue(loop: InsertLoop) extends ((Int) => Int) with Serializable {
  override def apply(i: Int): Int = loop.getState.sequences.values.next()
}
