package org.apache.spark.sql.ibm.event

import scala.runtime.ObjectRef

import EnumValueUpdater._

/**
  * Internal utility class used to merge the kinds of all expressions
  * contained in a projection into a single value
  *
  * @param owner enclosing generator
  * @param value reference to the internal mutable tracker variable
  */
@SerialVersionUID(0l)
private[ibm] final class EnumValueUpdater(owner: EventOwner,
    value: ObjectRef[EventType.Value]) extends (EventType.Value => Unit) {

  /** Updates the value stored in the tracker to reflect the state of
    * all processed elements plus the input value */
  def assign(elem: EventType.Value): Unit = {
    value.elem match {
      case EventType.Initial => { // The value has not been initialized yet
        value.elem = elem
      }
      case current if current == elem => { // The value is the same
        value.elem = elem
      }
      case EventType.Undefined => { // Overwrite undefined value
        value.elem = elem
      }
      case current if elem == EventType.Undefined => { // Preserve current value
        value.elem = current
      }
      case _ => { // All other cases are invalid
        throw new ConversionException(errorMessage, MessageRegistry.conversionError)
      }
    }
  }

  @inline
  override def apply(elem: EventType.Value): Unit = assign(elem)
}

private object EnumValueUpdater {

  /** Message of the exception thrown when two kinds cannot be merged */
  private val errorMessage = ""
}
