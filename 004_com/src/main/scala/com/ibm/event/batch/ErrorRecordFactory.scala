/*
 * Creates ErrorRecords, with a null cause by default, and unapply extracts message and cause back,
 * giving None for a null record.
 */
package com.ibm.event.batch

/**
 * A factory for ErrorRecords
 */
object ErrorRecordFactory
  extends ((String, Throwable) => ErrorRecord) {

  override final val toString = ""

  def apply(
    message: String = "",
    cause: Throwable = None.orNull) =
    new ErrorRecord(message, cause)

  def unapply(record: ErrorRecord) = {
    if (record eq null) None else Some((record.message, record.cause))
  }
}
