/*
 * Serializable supplier returning one string that the companion object computes on first use and
 * every instance shares.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final class TagSupplier extends scala.Serializable with scala.Function0[String] {
  final override def apply(): String =
    TagSupplier.tag
}

object TagSupplier {

  /**
    * Decoded from the XOR-obfuscated literal on initialization.
    */
  private val tag = {
    val cs = "".toCharArray; val keys = Array(95,103,46,79,28,88,12)
    var i = 0
    // The key cycles with i modulo seven, so position 7 starts over at keys(0).
    while (i < cs.length) {cs(i) = (cs(i) ^ (53 ^ keys(i % keys.length))).toChar; i += 1 }
    new String(cs).intern
  }
}
