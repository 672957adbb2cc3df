/*
 * Serializable function that detaches each java.util.logging Handler it is given from the captured
 * Logger.
 */
package com.ibm.event.rollup

import java.util.logging.Handler
import java.util.logging.Logger

@SerialVersionUID(0L)
private[rollup] class LoggerHandlerRemover(parent: Roller, logger: Logger)
  extends ((Handler) => Unit) with Serializable {
  def removeHandler(h: Handler): Unit = logger.removeHandler(h)

  def apply(h: Handler): Unit = removeHandler(h)
}
