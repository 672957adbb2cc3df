/*
 * Serializable function that detaches each Handler it receives from the single Logger given at
 * construction.
 */
package com.ibm.event.rollup

import java.util.logging.{Handler, Logger}

class LogHandlerRemover(logger: Logger) extends (Handler => Unit) with Serializable {

  def removeHandler(handler: Handler): Unit =
    logger.removeHandler(handler)

  override def apply(handler: Handler): Unit = removeHandler(handler)

}
