package com.ibm.event.batch

/**
 * function which gets the next key from the row generator
 */
@SerialVersionUID(0L)
protected final class NextKeyFunction(source: InsertTask[_ <: Row[_]] ) 
    extends ((Int) => Int) with Serializable {
 
  @Override
  def apply(i: Int): Int = source.getOwner.generator.keyIterator.next
}
