/*
 * Raised by FileNameFormatter when a file name or path lacks its expected form.
 */
package com.ibm.event.rollup

class EventFileNameException(str:String) extends Exception(str) {}
