/*
 * A serializable no-argument function that returns a constant string. The companion object unmasks
 * that string once, and every instance reads the same interned value.
 */
package org.apache.spark.sql.ibm.event

final class ConstantStringFn3 extends Function0[String] with Serializable {
  import ConstantStringFn3._
  def apply(): String = text
}
object ConstantStringFn3 {
  // masked literal, unmasked at class load
  final val text: String = {
    val keys = Array(37, 51, 78, 4, 54, 66, 123)
    val cs = "".toCharArray
    // The mask for position j is 32 XOR keys(j % 7), so the seven keys cycle along the string.
    for (j <- cs.indices) cs(j) = (cs(j) ^ (32 ^ keys(j % 7))).toChar
    new String(cs).intern
  }
}
