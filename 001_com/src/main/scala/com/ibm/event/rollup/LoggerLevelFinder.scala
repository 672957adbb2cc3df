/*
 * Holds a logger name computed once, and a serializable callback that stops at the first logger
 * with that name by throwing NonLocalReturnControl under the caller's key, carrying the logger's
 * level as a string.
 */
package com.ibm.event.rollup

import org.apache.log4j.Logger

import scala.runtime.NonLocalReturnControl

object LoggerLevelFinder {
  /**
   * Built by XOR-ing each character of the literal with 11 and with a key chosen by its position
   * modulo 7, then interned.
   */
  private final val loggerName: String = {
    val cs: Array[Char] = "".toCharArray
    var i: Int = 0

    while (i < cs.length) {
      cs(i) = (cs(i) ^ (11 ^ (i % 7 match {
        case 0 => 41
        case 1 => 27
        case 2 => 49
        case 3 => 4
        case 4 => 72
        case 5 => 29
        case _ => 60
      }))).toChar

      i += 1
    }

    new String(cs).intern
  }
}

final class LoggerLevelFinder(owner: MBeanRegistry, returnKey: AnyRef) extends Serializable with (Logger => Unit) {
  @inline
  override def apply(logger: Logger): Unit = matchLogger(logger)

  @inline
  private def matchLogger(logger: Logger): Unit = {
    val name = logger.getName
    if (name == LoggerLevelFinder.loggerName) {
      // String.valueOf gives "null" for a logger with no level set instead of failing.
      throw new NonLocalReturnControl[String](returnKey, String.valueOf(logger.getLevel))
    }
  }
}
