package com.ibm.event.common

import org.slf4j.{Logger, LoggerFactory}

/** Logging for the client's classes; the logger is not serialized with its owner. */
trait Logging {
  @transient private lazy val log: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  def logInfo(msg: => String): Unit = if (log.isInfoEnabled) log.info(msg)
  def logDebug(msg: => String): Unit = if (log.isDebugEnabled) log.debug(msg)
  def logWarning(msg: => String): Unit = if (log.isWarnEnabled) log.warn(msg)
  def logError(msg: => String): Unit = if (log.isErrorEnabled) log.error(msg)
}
