/*
 * Serializable supplier whose apply returns one string, computed once when the companion object is
 * first used and shared by every instance.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final class CaptionSupplier extends scala.Serializable with scala.Function0[String] {
  final override def apply(): String =
    CaptionSupplier.caption
}

object CaptionSupplier {

  /**
    * Decoded from the XOR-obfuscated literal on initialization.
    */
  private val caption = {
    val cs = "".toCharArray; val keys = Array(28,115,59,49,115,29,81)
    var i = 0
    // The key index wraps with i modulo seven, so position 7 reuses keys(0).
    while (i < cs.length) {cs(i) = (cs(i) ^ (22 ^ keys(i % keys.length))).toChar; i += 1 }
    new String(cs).intern
  }
}
