/*
 * Serializable supplier returning one string that the companion object computes once on first use
 * and every instance shares.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final class MarkerSupplier extends scala.Serializable with scala.Function0[String] {
  final override def apply(): String =
    MarkerSupplier.marker
}

object MarkerSupplier {

  /**
    * Decoded from the XOR-obfuscated literal on initialization.
    */
  private val marker = {
    val cs = "".toCharArray; val keys = Array(111,91,15,119,20,14,13)
    var i = 0
    // The key at position i is keys(i % 7), so the key pattern repeats every seven characters.
    while (i < cs.length) {cs(i) = (cs(i) ^ (111 ^ keys(i % keys.length))).toChar; i += 1 }
    new String(cs).intern
  }
}
