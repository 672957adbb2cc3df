package com.ibm.event

package object api {
  /** The names of EventException in the roll-up code. */
  type EventException = com.ibm.event.EventException
  type EventApiException = com.ibm.event.EventException
}
