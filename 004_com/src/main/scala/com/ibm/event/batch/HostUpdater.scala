/*
 * Returns a copy of the field with description replaced by the given string.
 */
package com.ibm.event.batch  

@SerialVersionUID(0L)
protected final class HostUpdater extends ((String, EventField) => EventField) with Serializable {
  
  @Override
  final def apply(s: String, field: EventField): EventField = {
    field.copy(description = s)
  }
}
