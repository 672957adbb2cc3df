/*
 * Factory and extractor for WrappedError that also acts as a two-argument function; toString
 * returns a name restored from an encoded string at initialisation.
 */
package com.ibm.event.bench

import scala.runtime.AbstractFunction2

object WrappedErrorCompanion extends AbstractFunction2[String, Throwable, WrappedError] with Serializable {
  private val mask = Array(122, 102, 15, 116, 94, 16, 69)

  /** Restores the encoded name with the fixed key. */
  private val name: String = {
    val chars = "".toCharArray
    for (k <- chars.indices) {
      chars(k) = (chars(k) ^ (13 ^ mask(k % 7))).toChar
    }
    new String(chars).intern()
  }

  final override def toString(): String = name
  /**
   * Omitted arguments give an empty message and a null cause.
   */
  def apply(message: String = "", cause: Throwable = None.orNull): WrappedError = new WrappedError(message, cause)
  /**
   * A null error yields None.
   */
  def unapply(error: WrappedError): Option[Tuple2[String, Throwable]] = if (error == null)
    None
  else
    Some.apply[Tuple2[String, Throwable]](Tuple2.apply[String, Throwable](error.message, error.cause))
}
