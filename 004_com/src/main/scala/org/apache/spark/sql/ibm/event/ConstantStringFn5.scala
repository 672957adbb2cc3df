/*
 * A serializable no-argument function that yields a constant string. The string is unmasked in the
 * companion object on first access and then reused by all calls.
 */
package org.apache.spark.sql.ibm.event

final class ConstantStringFn5 extends Function0[String] with Serializable {
  import ConstantStringFn5._
  def apply(): String = text
}
object ConstantStringFn5 {
  // masked literal, unmasked at class load
  final val text: String = {
    val keys = Array(84, 66, 84, 82, 119, 67, 13)
    val cs = "".toCharArray
    // The mask for position j is 79 XOR keys(j % 7), so the seven keys cycle along the string.
    for (j <- cs.indices) cs(j) = (cs(j) ^ (79 ^ keys(j % 7))).toChar
    new String(cs).intern
  }
}
