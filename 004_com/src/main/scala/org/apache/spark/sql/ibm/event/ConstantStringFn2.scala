/*
 * A serializable no-argument function that always returns one fixed string. The string is unmasked
 * once, when the companion object initializes, and every instance shares it.
 */
package org.apache.spark.sql.ibm.event

final class ConstantStringFn2 extends Function0[String] with Serializable {
  import ConstantStringFn2._
  def apply(): String = text
}
object ConstantStringFn2 {
  // masked literal, unmasked at class load
  final val text: String = {
    val keys = Array(2, 110, 110, 111, 110, 2, 27)
    val cs = "".toCharArray
    // The mask for position j is 64 XOR keys(j % 7), so position 7 reuses the key of position 0.
    for (j <- cs.indices) cs(j) = (cs(j) ^ (64 ^ keys(j % 7))).toChar
    new String(cs).intern
  }
}
