/*
 * Exception type carrying only a message, for fatal roll-up failures.
 */
package com.ibm.event.rollup.obsolete

class EventRollUpFatalException(str: String) extends Exception(str)
