package com.ibm.event.batch

/**
 * function which gets the next value from the row generator
 */
@SerialVersionUID(0L)
protected final class NextValueFunction(source: InsertTask) 
    extends ((Int) => Int) with Serializable {
 
  @Override
  def apply(i: Int): Int = source.owner.generator.valueIterator.next
}
