package com.ibm.event

/** An error of the engine client: a failed request, a bad schema text, an unknown type. */
class EventException(msg: String, cause: Throwable = null) extends Exception(msg, cause)
