/*
 * Factory and extractor for ConnectionConfig that also acts as a twelve-argument function. At
 * initialisation, decode restores a string table that supplies toString and the default driver.
 * apply fills omitted fields with defaults, and unapply splits a config back into its twelve
 * fields.
 */
package com.ibm.event.bench

import scala.runtime.AbstractFunction12

object ConnectionConfigCompanion extends AbstractFunction12[String, String, Int, Int, String, String, String, String, Char, Boolean, Boolean, Boolean, ConnectionConfig] with Serializable {
  private val mask = Array(104, 79, 63, 24, 28, 116, 52)

  /** Restores length-prefixed chunks of the encoded data with the given key. */
  private def decode(data: String, firstLength: Int, key: Int): Array[String] = {
    val parts = scala.collection.mutable.ArrayBuffer[String]()
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = data.substring(start, start + length).toCharArray
      for (k <- chars.indices) {
        // Each character is XORed with the key combined with the mask entry at its position modulo
        // 7.
        chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
      }
      parts += new String(chars).intern()
      start += length
      // The character after each chunk gives the next chunk's length and is skipped; with
      // firstLength 4, chars 0–3 form chunk one and char 4 gives the next length.
      if (start < data.length) {
        length = data.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
    parts.toArray
  }

  private val strings: Array[String] = decode("", 4, 122)

  final override def toString(): String = strings(2)
  /**
   * Omitted arguments give parallelism 1, buffer size 10000, a comma separator, all flags off and
   * null strings.
   */
  def apply(sourceName: String = null, sourceType: String = null, parallelism: Int = 1, bufferSize: Int = 10000, user: String = null, password: String = null, driver: String = strings(1), catalog: String = null, separator: Char = ',', secure: Boolean = false, verified: Boolean = false, compressed: Boolean = false): ConnectionConfig = new ConnectionConfig(sourceName, sourceType, parallelism, bufferSize, user, password, driver, catalog, separator, secure, verified, compressed)
  def unapply(config: ConnectionConfig): Option[Tuple12[String, String, Int, Int, String, String, String, String, Char, Boolean, Boolean, Boolean]] = if (config == null)
    None
  else
    Some.apply[Tuple12[String, String, Int, Int, String, String, String, String, Char, Boolean, Boolean, Boolean]](Tuple12.apply[String, String, Int, Int, String, String, String, String, Char, Boolean, Boolean, Boolean](config.sourceName, config.sourceType, config.parallelism, config.bufferSize, config.user, config.password, config.driver, config.catalog, config.separator, config.secure, config.verified, config.compressed))
}
