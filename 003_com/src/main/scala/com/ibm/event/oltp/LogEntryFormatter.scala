/*
 * Collects failures from ingest requests: when a request's code is non-zero, it appends a message
 * built from the code and message text to the owner's error list. A zero code adds nothing.
 */
package com.ibm.event.oltp

import com.ibm.event.api.IngestRequest

@SerialVersionUID(0L)
private[oltp] final class LogEntryFormatter(owner: IngestBuffer)
    extends (IngestRequest => Any) with Serializable {

  override def apply(x: IngestRequest): Any = if (x.getCode != 0) {
    owner.getErrors += (
      LogEntryFormatter.templates(0) + x.getCode + LogEntryFormatter.templates(1) + x.getMessage
    )
  }
}

object LogEntryFormatter {

  private val templates = Array.ofDim[String](2)
  templates(0) = ""
  templates(1) = ""
}
