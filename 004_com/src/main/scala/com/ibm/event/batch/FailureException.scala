package com.ibm.event.batch

/**
 * An exception class which allows passing
 * a custom message and a cause
 *
 * @param message a custom string message
 *
 * @param cause an instance of a Throwable as the cause
 *              of the Failure
 */
case class FailureException(
    private val message: String,
    private val cause: Throwable)
  extends Exception(message, cause)
