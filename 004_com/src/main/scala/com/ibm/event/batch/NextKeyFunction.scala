package com.ibm.event.batch

/**
 * function which gets the next key from the row generator
 */
@SerialVersionUID(0L)
protected final class NextKeyFunction(source: InsertTask) 
    extends ((Int) => Int) with Serializable {
 
  @Override
  def apply(i: Int): Int = source.owner.generator.keyIterator.next
}
