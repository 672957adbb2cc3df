/*
 * Serializable supplier that joins a string computed once in the companion object with the suffix
 * given at construction; suffix "_1" yields that shared string with "_1" appended.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final class PrefixedNameSupplier(suffix: String) extends scala.Serializable with scala.Function0[String] {
  final override def apply(): String =
    PrefixedNameSupplier.prefix + suffix
}

object PrefixedNameSupplier {

  /**
    * Decoded from the XOR-obfuscated literal on initialization.
    */
  private val prefix = {
    val cs = "".toCharArray; val keys = Array(63,31,114,25,97,103,77)
    var i = 0
    // Keys are chosen by i modulo seven, so they cycle over the seven entries as the string grows.
    while (i < cs.length) {cs(i) = (cs(i) ^ (27 ^ keys(i % keys.length))).toChar; i += 1 }
    new String(cs).intern
  }
}
