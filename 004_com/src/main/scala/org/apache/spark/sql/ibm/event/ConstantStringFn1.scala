/*
 * A serializable no-argument function that always returns one fixed string. The string is unmasked
 * once, when the companion object initializes, and every instance shares it.
 */
package org.apache.spark.sql.ibm.event

final class ConstantStringFn1 extends Function0[String] with Serializable {
  import ConstantStringFn1._
  def apply(): String = text
}
object ConstantStringFn1 {
  // masked literal, unmasked at class load
  final val text: String = {
    val keys = Array(92, 39, 4, 21, 54, 7, 25)
    val cs = "".toCharArray
    // Each char is XORed with 26 combined with the key at position j modulo 7, so the key pattern
    // repeats every seven chars.
    for (j <- cs.indices) cs(j) = (cs(j) ^ (26 ^ keys(j % 7))).toChar
    new String(cs).intern
  }
}
