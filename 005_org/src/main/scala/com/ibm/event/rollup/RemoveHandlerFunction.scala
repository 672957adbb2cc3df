/*
 * Detaches one java.util.logging Handler from the captured logger per call, suiting a foreach over
 * handlers.
 */
package com.ibm.event.rollup

import java.util.logging.{Handler, Logger}

private[rollup] class RemoveHandlerFunction(
  context : obsolete.Roller, logger: Logger
) extends Function1[Handler, Unit] with Serializable {

  def apply(handler: Handler): Unit = removeHandler(handler)

  def removeHandler(handler: Handler): Unit = logger.removeHandler(handler)

}
