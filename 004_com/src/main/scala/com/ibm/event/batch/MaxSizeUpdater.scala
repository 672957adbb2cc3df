/*
 * Returns a copy of the field with length set to the given int; apply only forwards to
 * withMaxSize.
 */
package com.ibm.event.batch  

@SerialVersionUID(0L)
protected final class MaxSizeUpdater extends ((Int, EventField) => EventField) with Serializable {

  final def withMaxSize(i: Int, field: EventField): EventField = {
    field.copy(length = i)
  }
  
  @Override
  final override def apply(i: Int, field: EventField): EventField = withMaxSize(i, field)  
}
