/*
 * Exception type for rollup errors that carries only a message string.
 */
package com.ibm.event.rollup

class RollupException(s: String) extends Exception(s)
