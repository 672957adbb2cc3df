/*
 * Builds FailureException values from a message and a cause and takes them apart again; toString
 * gives the stored display name.
 */
package com.ibm.event.batch

  protected object ErrorInfoCompanion extends ((String, Throwable) => FailureException)
                      with Serializable {

    // display name, stored in masked form
    private val displayName = MaskedText.unmask("", 98, Seq(82, 93, 28, 6, 106, 71, 83))
    
    @Override
    override def toString = displayName 
    
    @Override
    override def apply(
      message: String = "",
      cause: Throwable = None.orNull): FailureException =
        new FailureException(message, cause)
    
    final def unapply(failure: FailureException): Option[Tuple2[String, Throwable]] = {
      // A null failure gives None; otherwise the pair is read back through getMessage and
      // getCause.
      if (failure == null) None else Some(failure.getMessage, failure.getCause)
    }
  }
