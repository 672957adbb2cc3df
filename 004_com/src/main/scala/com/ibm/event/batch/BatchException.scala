package com.ibm.event.batch

/**
 * provides runtime information about an error
 * @param reason - error message
 * @param origin - Throwable context which generated the error
 */
case class BatchException(reason: String, origin: Throwable)
    extends Exception(reason, origin) {
  
  /** error message */
  def getReason: String = reason
  
  /** Throwable context which generated the error */
  def getSource: Throwable = origin
  
  /** error message */  
  def getText: String = getReason
  
  /** Throwable context which generated the error */
  def getException: Throwable = getSource  

  // product name, stored in masked form
  override def productPrefix: String = MaskedText.unmask("", 34, Seq(92, 103, 53, 7, 106, 98, 95))
}
