/*
 * A serializable no-argument function that returns a constant string. The companion object unmasks
 * that string once, and every instance reads the same interned value.
 */
package org.apache.spark.sql.ibm.event

final class ConstantStringFn4 extends Function0[String] with Serializable {
  import ConstantStringFn4._
  def apply(): String = text
}
object ConstantStringFn4 {
  // masked literal, unmasked at class load
  final val text: String = {
    val keys = Array(81, 36, 80, 31, 20, 47, 50)
    val cs = "".toCharArray
    // The mask for position j is 75 XOR keys(j % 7), so the seven keys cycle along the string.
    for (j <- cs.indices) cs(j) = (cs(j) ^ (75 ^ keys(j % 7))).toChar
    new String(cs).intern
  }
}
