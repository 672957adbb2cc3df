/*
 * Creates WarningRecords from a message and cause, the cause defaulting to null, while unapply
 * extracts both fields, returning None for null records.
 */
package com.ibm.event.batch

/**
 * A factory for WarningRecords
 */
object WarningRecordFactory
  extends ((String, Throwable) => WarningRecord) {

  override final val toString = ""

  def apply(
    message: String = "",
    cause: Throwable = None.orNull) =
    new WarningRecord(message, cause)

  def unapply(record: WarningRecord) = {
    if (record eq null) None else Some((record.message, record.cause))
  }
}
